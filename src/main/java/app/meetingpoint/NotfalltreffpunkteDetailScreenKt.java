package app.meetingpoint;

import a2.d_2;

import android.content.Context;

import androidx.compose.foundation.layout.e_2;
import androidx.compose.ui.platform.k0_2;

import ch.admin.babs.alertswiss.model.Notfalltreffpunkt;
import ch.admin.babs.alertswiss.shared.cap.Canton;
import ch.admin.babs.alertswiss.shared.cap.CapManager;

import app.alerts.ui.CantonIcons;
import app.common.Resource;
import app.data.CapManagerProvider;
import app.theme.Colors;
import app.theme.Typography;
import app.util.StringChecks;

import e0.w_2;

import g0.t_2;

import j0.i2_2;
import j0.l_2;
import j0.t2_2;
import j0.t3_2;
import j0.x3_2;
import j0.y_2;

import jb.b0_2;

import r2.h_2;

import s.u_2;

import t1.e0_2;

import v1.g_2;

import w0.k_2;

import x.i0_2;
import x.l0_2;
import x.m0_2;

import xb.p_2;

import yb.o_2;

public final class NotfalltreffpunkteDetailScreenKt {
    public static final void NotfalltreffpunkteDetailScreen(final String notfalltreffpunktOrt, final t3_2<? extends Resource<Notfalltreffpunkt>> notfalltreffpunktDetailState, final xb.l_2<? super String, b0_2> onUrlClicked, l_2 composer, final int changed) {
        int dirty = changed;
        // Composes the detail screen for one meeting point. The title is always shown; the canton
        // tag, address and links appear only when the state holds a Resource.Success.
        o_2.e(notfalltreffpunktOrt, "notfalltreffpunktOrt");
        o_2.e(notfalltreffpunktDetailState, "notfalltreffpunktDetailState");
        o_2.e(onUrlClicked, "onUrlClicked");
        l_2 screenComposer = composer.n(-487472280);
        int marker = screenComposer.c();
        // Each parameter has a 3-bit slot in changed: bits 1-2 for notfalltreffpunktOrt (4 or 2),
        // bits 4-5 for the state (32 or 16) and bits 7-8 for onUrlClicked (256 or 128). A slot is
        // filled only when the caller left it at 0.
        if ((changed & 6) == 0) {
            dirty = (screenComposer.N(notfalltreffpunktOrt) ? 4 : 2) | changed;
        }
        if ((changed & 48) == 0) {
            dirty |= screenComposer.N(notfalltreffpunktDetailState) ? 32 : 16;
        }
        int fullDirty = (changed & 384) == 0 ? dirty | (screenComposer.k(onUrlClicked) ? 256 : 128) : dirty;
        // 147 masks bit 0 plus the low bit of each slot. 146 means every slot holds its 2/16/128
        // value and bit 0 is clear. Only then, and when screenComposer.p() is true, is the body
        // skipped.
        if ((fullDirty & 147) == 146 && screenComposer.p()) {
            screenComposer.u();
        } else {
            if (j0.o_2.L()) {
                j0.o_2.S(-487472280, fullDirty, -1, "ch.admin.babs.alertswiss.notfalltreffpunkte.NotfalltreffpunkteDetailScreen (NotfalltreffpunkteDetailScreen.kt:27)");
            }
            Context context = screenComposer.x(k0_2.g());
            screenComposer.O(1265573648);
            // The CapManager is created only when the slot still holds the companion.a() sentinel.
            // The stored instance is then reused on every later pass.
            Object cached = screenComposer.f();
            l_2.a_2 companion = l_2.a;
            if (cached == companion.a()) {
                cached = CapManagerProvider.getCapManager(context);
                screenComposer.G(cached);
            }
            final CapManager capManager = (CapManager) cached;
            screenComposer.F();
            Resource<Notfalltreffpunkt> value = notfalltreffpunktDetailState.getValue();
            // Empty and any other non-Success resource become null here, which selects the
            // title-only path below.
            final Resource.Success success = value instanceof Resource.Success ? (Resource.Success) value : null;
            w0.l_2.a_2 modifierCompanion = w0.l_2.a_5;
            w0.l_2 paddedModifier = e_2.e(androidx.compose.foundation.layout.h_2.c(modifierCompanion, 0.0f, 1, null), h_2.h(20));
            x.a_2 arrangement = x.a_2.a;
            x.a_2.e_2 horizontalArrangement = arrangement.b();
            w0.e_2.a_2 alignment = w0.e_2.a;
            e0_2 rowPolicy = i0_2.b(horizontalArrangement, alignment.j(), screenComposer, 0);
            int rowKeyHash = j0.h_2.a(screenComposer, 0);
            y_2 rowLocals = screenComposer.B();
            w0.l_2 rowModifier = k_2.e(screenComposer, paddedModifier);
            g_2.a_2 nodeCompanion = g_2.o;
            xb.a_2<g_2> rowFactory = nodeCompanion.a();
            if (screenComposer.q() == null) {
                j0.h_2.b();
            }
            screenComposer.o();
            if (screenComposer.l()) {
                screenComposer.Q(rowFactory);
            } else {
                screenComposer.D();
            }
            l_2 rowUpdater = x3_2.a(screenComposer);
            x3_2.b(rowUpdater, rowPolicy, nodeCompanion.c());
            x3_2.b(rowUpdater, rowLocals, nodeCompanion.e());
            p_2 rowSetHash = nodeCompanion.b();
            if (rowUpdater.l() || !o_2.a(rowUpdater.f(), Integer.valueOf(rowKeyHash))) {
                rowUpdater.G(Integer.valueOf(rowKeyHash));
                rowUpdater.P(Integer.valueOf(rowKeyHash), rowSetHash);
            }
            x3_2.b(rowUpdater, rowModifier, nodeCompanion.d());
            l0_2 rowScope = l0_2.a;
            screenComposer.O(359435267);
            u_2.a(d_2.c(ch.admin.babs.alertswiss.R.drawable.ic_notfalltreffpunkt, screenComposer, 6), null, androidx.compose.foundation.layout.h_2.g(modifierCompanion, h_2.h(24)), null, null, 0.0f, null, screenComposer, 432, 120);
            float smallSpacing = 10;
            m0_2.a(androidx.compose.foundation.layout.h_2.j(modifierCompanion, h_2.h(smallSpacing)), screenComposer, 6);
            e0_2 columnPolicy = x.f_2.a(arrangement.c(), alignment.i(), screenComposer, 0);
            int columnKeyHash = j0.h_2.a(screenComposer, 0);
            y_2 columnLocals = screenComposer.B();
            w0.l_2 columnModifier = k_2.e(screenComposer, modifierCompanion);
            xb.a_2<g_2> columnFactory = nodeCompanion.a();
            if (screenComposer.q() == null) {
                j0.h_2.b();
            }
            screenComposer.o();
            if (screenComposer.l()) {
                screenComposer.Q(columnFactory);
            } else {
                screenComposer.D();
            }
            l_2 columnUpdater = x3_2.a(screenComposer);
            x3_2.b(columnUpdater, columnPolicy, nodeCompanion.c());
            x3_2.b(columnUpdater, columnLocals, nodeCompanion.e());
            p_2 columnSetHash = nodeCompanion.b();
            if (columnUpdater.l() || !o_2.a(columnUpdater.f(), Integer.valueOf(columnKeyHash))) {
                columnUpdater.G(Integer.valueOf(columnKeyHash));
                columnUpdater.P(Integer.valueOf(columnKeyHash), columnSetHash);
            }
            x3_2.b(columnUpdater, columnModifier, nodeCompanion.d());
            x.i_2 columnScope = x.i_2.a;
            screenComposer.O(844758129);
            // Falls back to the passed location name while no detail with a location is loaded.
            Notfalltreffpunkt notfalltreffpunkt;
            String ort;
            if (success == null || (notfalltreffpunkt = (Notfalltreffpunkt) success.getData()) == null
                    || (ort = notfalltreffpunkt.getOrt()) == null) {
                ort = notfalltreffpunktOrt;
            }
            g0.u_2.a(context.getString(ch.admin.babs.alertswiss.R.string.notfalltreffpunkt_title) + " " + ort, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Typography.getTitleStyle(screenComposer, 0), screenComposer, 0, 0, 65534);
            // Without a Success only the title is drawn. Returning here skips the closing calls
            // and the restart registration at the end, so the value taken from screenComposer.c()
            // on entry is passed back, and the same rerun is registered before leaving.
            if (success == null) {
                screenComposer.y(marker);
                if (j0.o_2.L()) {
                    j0.o_2.R();
                }
                t2_2 earlyScope = screenComposer.s();
                if (earlyScope != null) {
                    earlyScope.a((nextComposer, nextChanged) -> refreshNotfalltreffpunktDetail(notfalltreffpunktOrt, notfalltreffpunktDetailState, onUrlClicked, changed, nextComposer, (int) nextChanged));
                }
                return;
            }
            m0_2.a(androidx.compose.foundation.layout.h_2.d(modifierCompanion, h_2.h(smallSpacing)), screenComposer, 6);
            // The canton is looked up through the CapManager cached above, by the id carried in
            // the loaded data.
            Canton canton = capManager.cantonFromIdentifier(((Notfalltreffpunkt) success.getData()).getCantonId());
            CantonTag(canton.getIdentifier(), canton.getName(), screenComposer, 0);
            float largeSpacing = 15;
            m0_2.a(androidx.compose.foundation.layout.h_2.d(modifierCompanion, h_2.h(largeSpacing)), screenComposer, 6);
            w_2.b(null, (p_2) r0.d_2.d(886916261, true, new p_2() {
                public final void Content(l_2 innerComposer, int innerChanged) {
                    if ((innerChanged & 3) == 2 && innerComposer.p()) {
                        innerComposer.u();
                        return;
                    }
                    if (j0.o_2.L()) {
                        j0.o_2.S(886916261, innerChanged, -1, "ch.admin.babs.alertswiss.notfalltreffpunkte.NotfalltreffpunkteDetailScreen.<anonymous>.<anonymous>.<anonymous> (NotfalltreffpunkteDetailScreen.kt:61)");
                    }
                    g0.u_2.a(((Notfalltreffpunkt) success.getData()).getAddress(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, f2.m0_2.c(Typography.getAddressStyle(innerComposer, 0), Colors.getAddressTextColor(), 0L, null, null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777214, null), innerComposer, 0, 0, 65534);
                    if (j0.o_2.L()) {
                        j0.o_2.R();
                    }
                }

                @Override
                public Object o(Object arg1, Object arg2) {
                    Content((l_2) arg1, ((Number) arg2).intValue());
                    return b0_2.a;
                }
            }, screenComposer, 54), screenComposer, 48, 1);
            screenComposer.O(-111280631);
            // The canton link and its spacer are emitted only when StringChecks.isNotEmpty accepts
            // getLinkkanton().
            if (StringChecks.isNotEmpty(((Notfalltreffpunkt) success.getData()).getLinkkanton())) {
                m0_2.a(androidx.compose.foundation.layout.h_2.d(modifierCompanion, h_2.h(largeSpacing)), screenComposer, 6);
                String kantonLinkText = a2.h_2.a(ch.admin.babs.alertswiss.R.string.notfalltreffpunkt_link_kanton, screenComposer, 6);
                f2.m0_2 kantonLinkStyle = Typography.getLinkStyle(screenComposer, 0);
                screenComposer.O(-111273631);
                // 896 masks the onUrlClicked slot (bits 7-9). 256 means that slot was filled with
                // 256 in the check above.
                boolean listenerChanged = (fullDirty & 896) == 256;
                // The stored click lambda is rebuilt when screenComposer.k(success) or that slot
                // test is true. Otherwise the lambda from an earlier pass is reused.
                boolean kantonInvalid = screenComposer.k(success) | listenerChanged;
                Object kantonClick = screenComposer.f();
                if (kantonInvalid || kantonClick == companion.a()) {
                    // The lambda captures success, not the URL, so getLinkkanton() is read at
                    // click time.
                    kantonClick = (xb.a_2<b0_2>) () -> NotfalltreffpunkteDetailScreen$lambda$30$lambda$29(onUrlClicked, success);
                    screenComposer.G(kantonClick);
                }
                xb.a_2 kantonAction = (xb.a_2) kantonClick;
                screenComposer.F();
                w0.l_2 kantonModifier = androidx.compose.foundation.c_2.f(modifierCompanion, false, null, null, kantonAction, 7, null);
                g0.u_2.a(kantonLinkText, kantonModifier, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, kantonLinkStyle, screenComposer, 0, 0, 65532);
            }
            screenComposer.F();
            screenComposer.O(-111271805);
            // The BABS link follows the same rule as the canton link, but with a smaller spacer
            // above it.
            if (StringChecks.isNotEmpty(((Notfalltreffpunkt) success.getData()).getLinkbabs())) {
                m0_2.a(androidx.compose.foundation.layout.h_2.d(modifierCompanion, h_2.h(smallSpacing)), screenComposer, 6);
                String babsLinkText = a2.h_2.a(ch.admin.babs.alertswiss.R.string.notfalltreffpunkt_link_babs, screenComposer, 6);
                f2.m0_2 babsLinkStyle = Typography.getLinkStyle(screenComposer, 0);
                screenComposer.O(-111264929);
                // Same rebuild rule as the canton click: success via screenComposer.k, or the
                // onUrlClicked slot equal to 256.
                boolean babsInvalid = screenComposer.k(success) | (fullDirty & 896) == 256;
                Object babsClick = screenComposer.f();
                if (babsInvalid || babsClick == companion.a()) {
                    babsClick = (xb.a_2<b0_2>) () -> NotfalltreffpunkteDetailScreen$lambda$32$lambda$31(onUrlClicked, success);
                    screenComposer.G(babsClick);
                }
                xb.a_2 babsAction = (xb.a_2) babsClick;
                screenComposer.F();
                g0.u_2.a(babsLinkText, androidx.compose.foundation.c_2.f(modifierCompanion, false, null, null, babsAction, 7, null), 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, babsLinkStyle, screenComposer, 0, 0, 65532);
            }
            screenComposer.F();
            // These closing calls pair with the row and column opened above, in reverse order.
            // Removing or reordering one unbalances every later call.
            screenComposer.F();
            screenComposer.L();
            screenComposer.F();
            screenComposer.L();
            if (j0.o_2.L()) {
                j0.o_2.R();
            }
        }
        t2_2 scope = screenComposer.s();
        if (scope != null) {
            // Registers a rerun with the same arguments, used when this scope is composed again on
            // its own.
            scope.a((nextComposer, nextChanged) -> NotfalltreffpunkteDetailScreen$lambda$34(notfalltreffpunktOrt, notfalltreffpunktDetailState, onUrlClicked, changed, nextComposer, (int) nextChanged));
        }
    }

    private static final b0_2 NotfalltreffpunkteDetailScreen$lambda$30$lambda$29(xb.l_2 onUrlClicked, Resource.Success success) {
        onUrlClicked.i(((Notfalltreffpunkt) success.getData()).getLinkkanton());
        return b0_2.a;
    }

    private static final b0_2 NotfalltreffpunkteDetailScreen$lambda$32$lambda$31(xb.l_2 onUrlClicked, Resource.Success success) {
        onUrlClicked.i(((Notfalltreffpunkt) success.getData()).getLinkbabs());
        return b0_2.a;
    }

    private static final b0_2 NotfalltreffpunkteDetailScreen$lambda$34(String notfalltreffpunktOrt, t3_2 notfalltreffpunktDetailState, xb.l_2 onUrlClicked, int changed, l_2 composer, int ignored) {
        // The rerun passes the original changed value with bit 0 set, run through i2_2.a.
        NotfalltreffpunkteDetailScreen(notfalltreffpunktOrt, notfalltreffpunktDetailState, onUrlClicked, composer, i2_2.a(changed | 1));
        return b0_2.a;
    }

    private static final b0_2 refreshNotfalltreffpunktDetail(String notfalltreffpunktOrt, t3_2 notfalltreffpunktDetailState, xb.l_2 onUrlClicked, int changed, l_2 composer, int ignored) {
        // Does the same as the rerun above; the early-return path registers this one.
        NotfalltreffpunkteDetailScreen(notfalltreffpunktOrt, notfalltreffpunktDetailState, onUrlClicked, composer, i2_2.a(changed | 1));
        return b0_2.a;
    }

    /**
     * Shows the canton icon and name in a row on the canton tag background. canton selects the
     * icon through CantonIcons.getIconResId.
     */
    public static final void CantonTag(final String canton, final String cantonName, l_2 composer, final int changed) {
        int dirty;
        o_2.e(canton, "canton");
        o_2.e(cantonName, "cantonName");
        l_2 tagComposer = composer.n(9026401);
        if ((changed & 6) == 0) {
            dirty = (tagComposer.N(canton) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            dirty |= tagComposer.N(cantonName) ? 32 : 16;
        }
        // 19 masks bit 0 plus the low bits of both slots; 18 means both hold their 2/16 value. The
        // body is drawn unless that holds and tagComposer.p() is true.
        if ((dirty & 19) != 18 || !tagComposer.p()) {
            if (j0.o_2.L()) {
                j0.o_2.S(9026401, dirty, -1, "ch.admin.babs.alertswiss.notfalltreffpunkte.CantonTag (NotfalltreffpunkteDetailScreen.kt:84)");
            }
            t_2.a(null, null, Colors.getCantonTagBackground(), 0L, 0.0f, 0.0f, null, (p_2) r0.d_2.d(1932059452, true, new p_2() {
                public final void Content(l_2 innerComposer, int innerChanged) {
                    if ((innerChanged & 3) == 2 && innerComposer.p()) {
                        innerComposer.u();
                        return;
                    }
                    if (j0.o_2.L()) {
                        j0.o_2.S(1932059452, innerChanged, -1, "ch.admin.babs.alertswiss.notfalltreffpunkte.CantonTag.<anonymous> (NotfalltreffpunkteDetailScreen.kt:86)");
                    }
                    w0.l_2.a_2 modifierCompanion = w0.l_2.a_5;
                    w0.l_2 paddedModifier = e_2.e(modifierCompanion, h_2.h(3));
                    String iconCanton = canton;
                    String label = cantonName;
                    e0_2 measurePolicy = i0_2.b(x.a_2.a.b(), w0.e_2.a.j(), innerComposer, 0);
                    int keyHash = j0.h_2.a(innerComposer, 0);
                    y_2 localMap = innerComposer.B();
                    w0.l_2 materializedModifier = k_2.e(innerComposer, paddedModifier);
                    g_2.a_2 nodeCompanion = g_2.o;
                    xb.a_2<g_2> factory = nodeCompanion.a();
                    if (innerComposer.q() == null) {
                        j0.h_2.b();
                    }
                    innerComposer.o();
                    if (innerComposer.l()) {
                        innerComposer.Q(factory);
                    } else {
                        innerComposer.D();
                    }
                    l_2 updater = x3_2.a(innerComposer);
                    x3_2.b(updater, measurePolicy, nodeCompanion.c());
                    x3_2.b(updater, localMap, nodeCompanion.e());
                    p_2 setHash = nodeCompanion.b();
                    if (updater.l() || !o_2.a(updater.f(), Integer.valueOf(keyHash))) {
                        updater.G(Integer.valueOf(keyHash));
                        updater.P(Integer.valueOf(keyHash), setHash);
                    }
                    x3_2.b(updater, materializedModifier, nodeCompanion.d());
                    l0_2 rowScope = l0_2.a;
                    // The icon is looked up with the Context read inside this content, together
                    // with the canton identifier.
                    u_2.a(d_2.c(CantonIcons.getIconResId(innerComposer.x(k0_2.g()), iconCanton), innerComposer, 0), null, androidx.compose.foundation.layout.h_2.g(modifierCompanion, h_2.h(20)), null, null, 0.0f, null, innerComposer, 432, 120);
                    m0_2.a(androidx.compose.foundation.layout.h_2.j(modifierCompanion, h_2.h(5)), innerComposer, 6);
                    g0.u_2.a(label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Typography.getCantonTagStyle(innerComposer, 0), innerComposer, 0, 0, 65534);
                    innerComposer.L();
                    if (j0.o_2.L()) {
                        j0.o_2.R();
                    }
                }

                @Override
                public Object o(Object arg1, Object arg2) {
                    Content((l_2) arg1, ((Number) arg2).intValue());
                    return b0_2.a;
                }
            }, tagComposer, 54), tagComposer, 12583296, 123);
            if (j0.o_2.L()) {
                j0.o_2.R();
            }
        } else {
            tagComposer.u();
        }
        t2_2 scope = tagComposer.s();
        if (scope != null) {
            scope.a((nextComposer, nextChanged) -> CantonTag$lambda$36(canton, cantonName, changed, nextComposer, (int) nextChanged));
        }
    }

    private static final b0_2 CantonTag$lambda$36(String canton, String cantonName, int changed, l_2 composer, int ignored) {
        CantonTag(canton, cantonName, composer, i2_2.a(changed | 1));
        return b0_2.a;
    }
}
