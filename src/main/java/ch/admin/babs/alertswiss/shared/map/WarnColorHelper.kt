package ch.admin.babs.alertswiss.shared.map

import ch.admin.babs.alertswiss.shared.cap.CapType
import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

public abstract class WarnColorHelper {
  public companion object {
    /**
     * Implemented natively; the native library must be loaded first, or calls throw
     * UnsatisfiedLinkError.
     */
    @JvmStatic
    public external fun colorForWarnTypeHex(type: CapType): String

    @JvmStatic
    public external fun washedColorForWarnTypeHex(type: CapType): String

    @JvmStatic
    public external fun fontColorForWarnTypeHex(type: CapType): String

    @JvmStatic
    public external fun noWarningColorHex(): String

    @JvmStatic
    public external fun washedNoWarningColorHex(): String

    @JvmStatic
    public external fun noWarningFontColorHex(): String
  }

  /** Proxy holding a reference to the native implementation. */
  public class CppProxy private constructor(private val nativeRef: Long) : WarnColorHelper() {
    private val destroyed: AtomicBoolean = AtomicBoolean(false)

    init {
      // A zero handle is rejected before registering, so the manager never ties a null native
      // object to this proxy's lifetime.
      if (nativeRef == 0L) error("nativeRef is zero")
      NativeObjectManager.register(this, nativeRef)
    }

    public companion object {
      @JvmStatic
      public external fun nativeDestroy(nativeRef: Long)
    }
  }
}
