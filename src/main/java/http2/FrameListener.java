/*
 * Callbacks for incoming HTTP/2 frames, one per frame kind, keyed by stream id. NONE is a
 * ready-made listener that accepts every frame and drops its content, and Companion is a singleton
 * holder with a private constructor.
 */
package http2;

import java.util.List;

import streams.BufferedSource;

public interface FrameListener {

    public static final class CompanionHolder {

        static final CompanionHolder INSTANCE = new CompanionHolder();

        private static final class DefaultListener implements FrameListener {
            public DefaultListener() {
            }

            @Override // http2.FrameListener
            public boolean onData(int streamId, BufferedSource source, int length, boolean inFinished) {
                // Skips exactly length bytes, so the source is left at the start of the next frame
                // even though the data is ignored.
                source.skip(length);
                return true;
            }

            @Override // http2.FrameListener
            public boolean onRequestHeaders(int streamId, List<Header> requestHeaders) {
                return true;
            }

            @Override // http2.FrameListener
            public boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean inFinished) {
                return true;
            }

            @Override // http2.FrameListener
            public void onRstStream(int streamId, ErrorCode errorCode) {
            }
        }

        private CompanionHolder() {
        }
    }

    CompanionHolder Companion = CompanionHolder.INSTANCE;
    /**
     * Shared instance of the ignoring listener; it holds no state.
     */
    FrameListener NONE = new CompanionHolder.DefaultListener();

    boolean onData(int streamId, BufferedSource source, int length, boolean inFinished);

    boolean onRequestHeaders(int streamId, List<Header> requestHeaders);

    boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean inFinished);

    void onRstStream(int streamId, ErrorCode errorCode);
}
