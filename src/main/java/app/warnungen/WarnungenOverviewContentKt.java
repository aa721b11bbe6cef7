package app.warnungen;

import android.graphics.Bitmap;

import androidx.compose.ui.platform.k0_2;
import androidx.compose.ui.platform.n1_2;

import c2.z_2;

import ch.admin.babs.alertswiss.shared.cap.Canton;
import ch.admin.babs.alertswiss.shared.cap.MeldungIcon;
import ch.admin.babs.alertswiss.shared.cap.MeldungOverview;

import j0.i2_2;
import j0.l_2;
import j0.t2_2;
import j0.x3_2;
import j0.y_2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import jb.b0_2;

import app.alerts.ui.DateFormatter;

import r2.w_2;

import s.u_2;
import s.x_2;

import t1.e0_2;

import v.j_2;

import v1.g_2;

import w0.k_2;

import x.i0_2;
import x.l0_2;
import x.m0_2;
import x.v_2;

import xb.q_2;

import yb.o_2;

/**
 * Every composable here takes a changed int with a 3-bit group per parameter: bits 1-3 (mask 14)
 * for the first, bits 4-6 (mask 112) for the second, bits 7-9 (mask 896) for the third. Bit 0
 * stays separate. Within a group, 2 in the low bits marks the argument as unchanged and 4 as
 * changed.
 */
public final class WarnungenOverviewContentKt {
   // Shows a canton's coat of arms next to its name.
   public static final void kantonsItemView(Canton canton, l_2 composer, int changed) {
      int i;
      o_2.e(canton, "canton");
      composer = composer.n(1057441752);
      // A zero group means the caller sent no verdict for canton, so this composer check fills it
      // in with 4 or 2.
      if ((changed & 6) == 0) {
         i = (composer.N(canton) ? 4 : 2) | changed;
      } else {
         i = changed;
      }

      // The body is skipped only when canton's group reads 2 (unchanged) and bit 0 is clear. Any
      // other value runs the full layout below.
      if ((i & 3) == 2 && composer.p()) {
         composer.u();
      } else {
         if (j0.o_2.L()) {
            j0.o_2.S(1057441752, i, -1, "ch.admin.babs.alertswiss.warnungen.KantonsItemView (WarnungenOverviewContent.kt:100)");
         }

         w0.l_2.a_2 modifier = w0.l_2.a_5;
         w0.l_2 boxModifier = androidx.compose.foundation.layout.e_2.e(androidx.compose.foundation.a_2.b(modifier, a2.a_2.a(ch.admin.babs.alertswiss.R.color.background, composer, 6), null, 2, null), r2.h_2.h(4));
         w0.e_2.a_2 alignment = w0.e_2.a;
         e0_2 boxPolicy = x.c_2.g(alignment.m(), false);
         int boxKeyHash = j0.h_2.a(composer, 0);
         y_2 boxLocals = composer.B();
         w0.l_2 boxMaterialized = k_2.e(composer, boxModifier);
         g_2.a_2 uiNode = g_2.o;
         xb.a_2<g_2> boxConstructor = uiNode.a();
         if (composer.q() == null) {
            j0.h_2.b();
         }

         composer.o();
         if (composer.l()) {
            composer.Q(boxConstructor);
         } else {
            composer.D();
         }

         l_2 boxUpdater = x3_2.a(composer);
         x3_2.b(boxUpdater, boxPolicy, uiNode.c());
         x3_2.b(boxUpdater, boxLocals, uiNode.e());
         xb.p_2 boxSetKeyHash = uiNode.b();
         if (boxUpdater.l() || !o_2.a(boxUpdater.f(), boxKeyHash)) {
            boxUpdater.G(boxKeyHash);
            boxUpdater.P(boxKeyHash, boxSetKeyHash);
         }

         x3_2.b(boxUpdater, boxMaterialized, uiNode.d());
         x.e_2 boxScope = x.e_2.a;
         w0.e_2.c_2 verticalAlignment = alignment.h();
         e0_2 rowPolicy = i0_2.b(x.a_2.a.b(), verticalAlignment, composer, 48);
         int rowKeyHash = j0.h_2.a(composer, 0);
         y_2 rowLocals = composer.B();
         w0.l_2 rowMaterialized = k_2.e(composer, modifier);
         xb.a_2<g_2> rowConstructor = uiNode.a();
         if (composer.q() == null) {
            j0.h_2.b();
         }

         composer.o();
         if (composer.l()) {
            composer.Q(rowConstructor);
         } else {
            composer.D();
         }

         l_2 rowUpdater = x3_2.a(composer);
         x3_2.b(rowUpdater, rowPolicy, uiNode.c());
         x3_2.b(rowUpdater, rowLocals, uiNode.e());
         xb.p_2 rowSetKeyHash = uiNode.b();
         if (rowUpdater.l() || !o_2.a(rowUpdater.f(), rowKeyHash)) {
            rowUpdater.G(rowKeyHash);
            rowUpdater.P(rowKeyHash, rowSetKeyHash);
         }

         x3_2.b(rowUpdater, rowMaterialized, uiNode.d());
         l0_2 rowScope = l0_2.a;
         // Icon size follows the current font scale
         w0.l_2 iconModifier = androidx.compose.foundation.layout.h_2.g(modifier, r2.h_2.e(composer.x(n1_2.d()).l0(w_2.e(22))).m());
         u_2.a(a2.d_2.c(app.alerts.ui.CantonIcons.iconRes(composer.x(k0_2.g()), canton), composer, 0), null, iconModifier, null, null, 0.0F, null, composer, 48, 120);
         m0_2.a(androidx.compose.foundation.layout.h_2.j(modifier, r2.h_2.h(5)), composer, 6);
         f2.m0_2 nameStyle = theme.TextStyles.cantonText(composer, 0);
         g0.u_2.a(canton.getName(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, nameStyle, composer, 0, 0, 65534);
         composer.L();
         composer.L();
         if (j0.o_2.L()) {
            j0.o_2.R();
         }
      }

      t2_2 scope = composer.s();
      if (scope != null) {
         scope.a((nextComposer, flags) -> recomposeKantonsItemView(canton, changed, nextComposer, (int) flags));
      }
   }

   // Re-invokes the composable when its restart scope recomposes.
   private static final b0_2 recomposeKantonsItemView(Canton canton, int changed, l_2 composer, int flags) {
      // The flags from the scope are ignored. The original changed is reused with bit 0 set, and
      // every skip test here needs bit 0 clear.
      kantonsItemView(canton, composer, i2_2.a(changed | 1));
      return b0_2.a;
   }

   /**
    * Shows the publication date in the given color. The text comes from DateFormatter, computed
    * against the caller's now.
    */
   private static final void warnDateView(long publicationDate, LocalDate now, long color, l_2 composer, int changed) {
      int i;
      composer = composer.n(-326435872);
      if ((changed & 6) == 0) {
         i = (composer.i(publicationDate) ? 4 : 2) | changed;
      } else {
         i = changed;
      }

      // changed, not i, is tested here, so a verdict the caller already supplied for now is kept
      // as is.
      if ((changed & 48) == 0) {
         i |= composer.k(now) ? 32 : 16;
      }

      if ((changed & 384) == 0) {
         i |= composer.i(color) ? 256 : 128;
      }

      // 147 = 1 + 2 + 16 + 128 selects bit 0 plus the low flag of each of the three groups. 146 =
      // 2 + 16 + 128 means all three arguments are unchanged and bit 0 is clear, which is the only
      // case that may skip.
      if ((i & 147) == 146 && composer.p()) {
         composer.u();
      } else {
         if (j0.o_2.L()) {
            j0.o_2.S(-326435872, i, -1, "ch.admin.babs.alertswiss.warnungen.WarnDateView (WarnungenOverviewContent.kt:76)");
         }

         // No clock is read here: every row formats against the same now from
         // warnungenOverviewContent, so all dates share one reference day. i & 896 hands color's
         // verdict on unchanged, because color sits in bits 7-9 both here and as the third
         // argument of the text call.
         g0.u_2.a(DateFormatter.INSTANCE.formatDate(publicationDate, now, composer.x(k0_2.g())), null, color, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, theme.TextStyles.dateText(composer, 0), composer, i & 896, 0, 65530);
         if (j0.o_2.L()) {
            j0.o_2.R();
         }
      }

      t2_2 scope = composer.s();
      if (scope != null) {
         scope.a((nextComposer, flags) -> recomposeWarnDateView(publicationDate, now, color, changed, nextComposer, (int) flags));
      }
   }

   private static final b0_2 recomposeWarnDateView(long publicationDate, LocalDate now, long color, int changed, l_2 composer, int flags) {
      warnDateView(publicationDate, now, color, composer, i2_2.a(changed | 1));
      return b0_2.a;
   }

   // Lays out the affected cantons in a wrapping row.
   public static final void warnKantonOverview(List<Canton> cantons, l_2 composer, int changed) {
      int i;
      o_2.e(cantons, "cantons");
      composer = composer.n(1910264483);
      if ((changed & 6) == 0) {
         i = (composer.k(cantons) ? 4 : 2) | changed;
      } else {
         i = changed;
      }

      if ((i & 3) == 2 && composer.p()) {
         composer.u();
      } else {
         if (j0.o_2.L()) {
            j0.o_2.S(1910264483, i, -1, "ch.admin.babs.alertswiss.warnungen.WarnKantonOverview (WarnungenOverviewContent.kt:86)");
         }

         x.o_2.b(null, x.a_2.a.j(r2.h_2.h(10)), null, null, 0, 0, (q_2) r0.d_2.d(343304734, true, new q_2() {
            public final void content(v_2 $this$FlowRow, l_2 itemComposer, int flags) {
               o_2.e($this$FlowRow, "$this$FlowRow");
               if ((flags & 17) == 16 && itemComposer.p()) {
                  itemComposer.u();
               } else {
                  if (j0.o_2.L()) {
                     j0.o_2.S(343304734, flags, -1, "ch.admin.babs.alertswiss.warnungen.WarnKantonOverview.<anonymous> (WarnungenOverviewContent.kt:90)");
                  }

                  // Each canton gets its own column: the name item, then a 10 dp spacer under it.
                  // Together with the 10 dp arrangement spacing of the flow row, this sets the
                  // gaps between wrapped cantons. An empty list renders an empty row, and list
                  // order is kept.
                  for (Canton canton : cantons) {
                     w0.l_2.a_2 modifier = w0.l_2.a_5;
                     e0_2 columnPolicy = x.f_2.a(x.a_2.a.c(), w0.e_2.a.i(), itemComposer, 0);
                     int columnKeyHash = j0.h_2.a(itemComposer, 0);
                     y_2 columnLocals = itemComposer.B();
                     w0.l_2 columnMaterialized = k_2.e(itemComposer, modifier);
                     g_2.a_2 uiNode = g_2.o;
                     xb.a_2<g_2> columnConstructor = uiNode.a();
                     if (itemComposer.q() == null) {
                        j0.h_2.b();
                     }

                     itemComposer.o();
                     if (itemComposer.l()) {
                        itemComposer.Q(columnConstructor);
                     } else {
                        itemComposer.D();
                     }

                     l_2 columnUpdater = x3_2.a(itemComposer);
                     x3_2.b(columnUpdater, columnPolicy, uiNode.c());
                     x3_2.b(columnUpdater, columnLocals, uiNode.e());
                     xb.p_2 columnSetKeyHash = uiNode.b();
                     if (columnUpdater.l() || !o_2.a(columnUpdater.f(), columnKeyHash)) {
                        columnUpdater.G(columnKeyHash);
                        columnUpdater.P(columnKeyHash, columnSetKeyHash);
                     }

                     x3_2.b(columnUpdater, columnMaterialized, uiNode.d());
                     x.i_2 columnScope = x.i_2.a;
                     WarnungenOverviewContentKt.kantonsItemView(canton, itemComposer, 0);
                     m0_2.a(androidx.compose.foundation.layout.h_2.d(modifier, r2.h_2.h(10)), itemComposer, 6);
                     itemComposer.L();
                  }

                  if (j0.o_2.L()) {
                     j0.o_2.R();
                  }
               }
            }

            @Override
            public Object g(Object scope, Object composerArg, Object flagsArg) {
               content((v_2) scope, (l_2) composerArg, ((Number) flagsArg).intValue());
               return b0_2.a;
            }
         }, composer, 54), composer, 1572912, 61);
         if (j0.o_2.L()) {
            j0.o_2.R();
         }
      }

      t2_2 scope = composer.s();
      if (scope != null) {
         scope.a((nextComposer, flags) -> recomposeWarnKantonOverview(cantons, changed, nextComposer, (int) flags));
      }
   }

   private static final b0_2 recomposeWarnKantonOverview(List list, int changed, l_2 composer, int flags) {
      warnKantonOverview(list, composer, i2_2.a(changed | 1));
      return b0_2.a;
   }

   /**
    * A fixed 32 dp box holding the bitmap for the warning's icon. The indent of the details in
    * warnungsItem depends on this size.
    */
   private static final void warnLevelIconView(MeldungIcon meldungIcon, l_2 composer, int changed) {
      int i;
      composer = composer.n(1328305860);
      if ((changed & 6) == 0) {
         i = (composer.N(meldungIcon) ? 4 : 2) | changed;
      } else {
         i = changed;
      }

      if ((i & 3) == 2 && composer.p()) {
         composer.u();
      } else {
         if (j0.o_2.L()) {
            j0.o_2.S(1328305860, i, -1, "ch.admin.babs.alertswiss.warnungen.WarnLevelIconView (WarnungenOverviewContent.kt:138)");
         }

         w0.l_2 boxModifier = androidx.compose.foundation.layout.h_2.g(w0.l_2.a_5, r2.h_2.h(32));
         e0_2 boxPolicy = x.c_2.g(w0.e_2.a.d(), false);
         int boxKeyHash = j0.h_2.a(composer, 0);
         y_2 boxLocals = composer.B();
         w0.l_2 boxMaterialized = k_2.e(composer, boxModifier);
         g_2.a_2 uiNode = g_2.o;
         xb.a_2<g_2> boxConstructor = uiNode.a();
         if (composer.q() == null) {
            j0.h_2.b();
         }

         composer.o();
         if (composer.l()) {
            composer.Q(boxConstructor);
         } else {
            composer.D();
         }

         l_2 boxUpdater = x3_2.a(composer);
         x3_2.b(boxUpdater, boxPolicy, uiNode.c());
         x3_2.b(boxUpdater, boxLocals, uiNode.e());
         xb.p_2 boxSetKeyHash = uiNode.b();
         if (boxUpdater.l() || !o_2.a(boxUpdater.f(), boxKeyHash)) {
            boxUpdater.G(boxKeyHash);
            boxUpdater.P(boxKeyHash, boxSetKeyHash);
         }

         x3_2.b(boxUpdater, boxMaterialized, uiNode.d());
         x.e_2 boxScope = x.e_2.a;
         Bitmap bitmap = new util.IconBitmapProvider(composer.x(k0_2.g())).getBitmap(composer.x(k0_2.g()), meldungIcon, false);
         o_2.d(bitmap, "getBitmap(...)");
         u_2.b(d1.m0_2.c(bitmap), "", null, null, null, 0.0F, null, 0, composer, 48, 252);
         composer.L();
         if (j0.o_2.L()) {
            j0.o_2.R();
         }
      }

      t2_2 scope = composer.s();
      if (scope != null) {
         scope.a((nextComposer, flags) -> recomposeWarnLevelIconView(meldungIcon, changed, nextComposer, (int) flags));
      }
   }

   private static final b0_2 recomposeWarnLevelIconView(MeldungIcon meldungIcon, int changed, l_2 composer, int flags) {
      warnLevelIconView(meldungIcon, composer, i2_2.a(changed | 1));
      return b0_2.a;
   }

   /**
    * Shows the headline in the given color at 18 sp, with a fixed font weight on top of the title
    * style.
    */
   private static final void warnTextTitleView(String textTitle, long titleContentColor, l_2 composer, int changed) {
      int i;
      composer = composer.n(-1150542131);
      if ((changed & 6) == 0) {
         i = changed | (composer.N(textTitle) ? 4 : 2);
      } else {
         i = changed;
      }

      if ((changed & 48) == 0) {
         i |= composer.i(titleContentColor) ? 32 : 16;
      }

      // 19 = 1 + 2 + 16 and 18 = 2 + 16: both arguments must read unchanged and bit 0 must be
      // clear to skip.
      if ((i & 19) == 18 && composer.p()) {
         composer.u();
      } else {
         if (j0.o_2.L()) {
            j0.o_2.S(-1150542131, i, -1, "ch.admin.babs.alertswiss.warnungen.WarnTextTitleView (WarnungenOverviewContent.kt:127)");
         }

         f2.m0_2 titleStyle = theme.TextStyles.titleText(composer, 0);
         j2.b0_2 fontWeight = j2.b0_2.b.a();
         // i & 14 keeps textTitle's group in place as the first argument. i << 3 & 896 moves
         // titleContentColor from bits 4-6 into bits 7-9, the color slot of the text call. 0x30c00
         // sets 0b011 in the groups at bits 10-12 and 16-18, the fixed font size and weight
         // arguments.
         g0.u_2.a(textTitle, null, titleContentColor, w_2.e(18), null, fontWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleStyle, composer, i & 14 | 0x30c00 | i << 3 & 896, 0, 65490);
         if (j0.o_2.L()) {
            j0.o_2.R();
         }
      }

      t2_2 scope = composer.s();
      if (scope != null) {
         scope.a((nextComposer, flags) -> recomposeWarnTextTitleView(textTitle, titleContentColor, changed, nextComposer, (int) flags));
      }
   }

   private static final b0_2 recomposeWarnTextTitleView(String textTitle, long titleContentColor, int changed, l_2 composer, int flags) {
      warnTextTitleView(textTitle, titleContentColor, composer, i2_2.a(changed | 1));
      return b0_2.a;
   }

   // Lists the home screen warnings; tapping one opens its details.
   public static final void warnungenOverviewContent(ArrayList<MeldungOverview> homescreenMeldungen, LocalDate now, xb.l_2<? super MeldungOverview, b0_2> onShowWarningDetail, l_2 composer, int changed) {
      int i;
      o_2.e(homescreenMeldungen, "homescreenMeldungen");
      o_2.e(now, "now");
      o_2.e(onShowWarningDetail, "onShowWarningDetail");
      composer = composer.n(-789873413);
      if ((changed & 6) == 0) {
         i = (composer.k(homescreenMeldungen) ? 4 : 2) | changed;
      } else {
         i = changed;
      }

      if ((changed & 48) == 0) {
         i |= composer.k(now) ? 32 : 16;
      }

      if ((changed & 384) == 0) {
         i |= composer.k(onShowWarningDetail) ? 256 : 128;
      }

      if ((i & 147) == 146 && composer.p()) {
         composer.u();
      } else {
         if (j0.o_2.L()) {
            j0.o_2.S(-789873413, i, -1, "ch.admin.babs.alertswiss.warnungen.WarnungenOverviewContent (WarnungenOverviewContent.kt:153)");
         }

         w0.l_2 columnModifier = androidx.compose.foundation.layout.h_2.c(w0.l_2.a_5, 0.0F, 1, null);
         e0_2 columnPolicy = x.f_2.a(x.a_2.a.c(), w0.e_2.a.i(), composer, 0);
         int columnKeyHash = j0.h_2.a(composer, 0);
         y_2 columnLocals = composer.B();
         w0.l_2 columnMaterialized = k_2.e(composer, columnModifier);
         g_2.a_2 uiNode = g_2.o;
         xb.a_2<g_2> columnConstructor = uiNode.a();
         if (composer.q() == null) {
            j0.h_2.b();
         }

         composer.o();
         if (composer.l()) {
            composer.Q(columnConstructor);
         } else {
            composer.D();
         }

         l_2 columnUpdater = x3_2.a(composer);
         x3_2.b(columnUpdater, columnPolicy, uiNode.c());
         x3_2.b(columnUpdater, columnLocals, uiNode.e());
         xb.p_2 columnSetKeyHash = uiNode.b();
         if (columnUpdater.l() || !o_2.a(columnUpdater.f(), columnKeyHash)) {
            columnUpdater.G(columnKeyHash);
            columnUpdater.P(columnKeyHash, columnSetKeyHash);
         }

         x3_2.b(columnUpdater, columnMaterialized, uiNode.d());
         x.i_2 columnScope = x.i_2.a;
         composer.O(716953085);
         // Each warning becomes a clickable box followed by a divider, so the divider also follows
         // the last item.
         for (MeldungOverview meldung : homescreenMeldungen) {
            composer.O(-1965111968);
            // A new interaction source is built and passed to G only when f() yields the a()
            // marker. Otherwise the stored one is reused, so each row keeps one source across
            // passes.
            Object cachedSource = composer.f();
            l_2.a_2 composerCompanion = l_2.a;
            if (cachedSource == composerCompanion.a()) {
               cachedSource = j_2.a();
               composer.G(cachedSource);
            }

            v.k_2 interactionSource = (v.k_2) cachedSource;
            composer.F();
            w0.l_2.a_2 modifier = w0.l_2.a_5;
            x_2 ripple = androidx.compose.material3.a_2.c(false, 0.0F, 0L, 7, null);
            composer.O(-1965106880);
            // (i & 896) == 256 is true when the caller flagged onShowWarningDetail as changed. The
            // non-short-circuit | makes composer.k(meldung) run on every pass, even when the first
            // term is already true.
            boolean clickInputsChanged = (i & 896) == 256 | composer.k(meldung);
            Object cachedClick = composer.f();
            // The click lambda is rebuilt when the callback or the item changes, or when nothing
            // is stored yet. Otherwise the stored lambda, with its old captures, stays in use.
            if (clickInputsChanged || cachedClick == composerCompanion.a()) {
               cachedClick = (xb.a_2<b0_2>) () -> showWarningDetail(onShowWarningDetail, meldung);
               composer.G(cachedClick);
            }

            xb.a_2 onClick = (xb.a_2) cachedClick;
            composer.F();
            w0.l_2 itemModifier = androidx.compose.foundation.c_2.d(modifier, interactionSource, ripple, false, null, null, onClick, 28, null);
            e0_2 boxPolicy = x.c_2.g(w0.e_2.a.m(), false);
            int boxKeyHash = j0.h_2.a(composer, 0);
            y_2 boxLocals = composer.B();
            w0.l_2 boxMaterialized = k_2.e(composer, itemModifier);
            g_2.a_2 itemNode = g_2.o;
            xb.a_2<g_2> boxConstructor = itemNode.a();
            if (composer.q() == null) {
               j0.h_2.b();
            }

            composer.o();
            if (composer.l()) {
               composer.Q(boxConstructor);
            } else {
               composer.D();
            }

            l_2 boxUpdater = x3_2.a(composer);
            x3_2.b(boxUpdater, boxPolicy, itemNode.c());
            x3_2.b(boxUpdater, boxLocals, itemNode.e());
            xb.p_2 boxSetKeyHash = itemNode.b();
            if (boxUpdater.l() || !o_2.a(boxUpdater.f(), boxKeyHash)) {
               boxUpdater.G(boxKeyHash);
               boxUpdater.P(boxKeyHash, boxSetKeyHash);
            }

            x3_2.b(boxUpdater, boxMaterialized, itemNode.d());
            x.e_2 boxScope = x.e_2.a;
            // i & 112 forwards now's verdict unchanged, because now is the second parameter both
            // here and in warnungsItem.
            warnungsItem(meldung, now, composer, i & 112);
            composer.L();
            // Divider line below each warning
            x.c_2.a(androidx.compose.foundation.a_2.b(androidx.compose.foundation.layout.h_2.c(androidx.compose.foundation.layout.h_2.d(modifier, r2.h_2.h(2)), 0.0F, 1, null), a2.a_2.a(ch.admin.babs.alertswiss.R.color.onboarding_background, composer, 6), null, 2, null), composer, 0);
         }

         composer.F();
         composer.L();
         if (j0.o_2.L()) {
            j0.o_2.R();
         }
      }

      t2_2 scope = composer.s();
      if (scope != null) {
         scope.a((nextComposer, flags) -> recomposeWarnungenOverviewContent(homescreenMeldungen, now, onShowWarningDetail, changed, nextComposer, (int) flags));
      }
   }

   private static final b0_2 showWarningDetail(xb.l_2 onShowWarningDetail, MeldungOverview meldung) {
      onShowWarningDetail.i(meldung);
      return b0_2.a;
   }

   private static final b0_2 recomposeWarnungenOverviewContent(ArrayList homescreenMeldungen, LocalDate now, xb.l_2 onShowWarningDetail, int changed, l_2 composer, int flags) {
      warnungenOverviewContent(homescreenMeldungen, now, onShowWarningDetail, composer, i2_2.a(changed | 1));
      return b0_2.a;
   }

   /**
    * One warning row: a header of level icon and headline, then indented cantons and publication
    * date. There is 20 dp padding all round.
    */
   private static final void warnungsItem(MeldungOverview meldungOverview, LocalDate now, l_2 composer, int changed) {
      int i;
      composer = composer.n(998761689);
      if ((changed & 6) == 0) {
         i = (composer.k(meldungOverview) ? 4 : 2) | changed;
      } else {
         i = changed;
      }

      if ((changed & 48) == 0) {
         i |= composer.k(now) ? 32 : 16;
      }

      if ((i & 19) == 18 && composer.p()) {
         composer.u();
      } else {
         if (j0.o_2.L()) {
            j0.o_2.S(998761689, i, -1, "ch.admin.babs.alertswiss.warnungen.WarnungsItem (WarnungenOverviewContent.kt:43)");
         }

         w0.l_2.a_2 modifier = w0.l_2.a_5;
         w0.l_2 itemModifier = androidx.compose.foundation.layout.e_2.e(androidx.compose.foundation.layout.h_2.c(modifier, 0.0F, 1, null), r2.h_2.h(20));
         x.a_2 arrangement = x.a_2.a;
         x.a_2.m_2 verticalArrangement = arrangement.c();
         w0.e_2.a_2 alignment = w0.e_2.a;
         e0_2 columnPolicy = x.f_2.a(verticalArrangement, alignment.i(), composer, 0);
         int columnKeyHash = j0.h_2.a(composer, 0);
         y_2 columnLocals = composer.B();
         w0.l_2 columnMaterialized = k_2.e(composer, itemModifier);
         g_2.a_2 uiNode = g_2.o;
         xb.a_2<g_2> columnConstructor = uiNode.a();
         if (composer.q() == null) {
            j0.h_2.b();
         }

         composer.o();
         if (composer.l()) {
            composer.Q(columnConstructor);
         } else {
            composer.D();
         }

         l_2 columnUpdater = x3_2.a(composer);
         x3_2.b(columnUpdater, columnPolicy, uiNode.c());
         x3_2.b(columnUpdater, columnLocals, uiNode.e());
         xb.p_2 columnSetKeyHash = uiNode.b();
         if (columnUpdater.l() || !o_2.a(columnUpdater.f(), columnKeyHash)) {
            columnUpdater.G(columnKeyHash);
            columnUpdater.P(columnKeyHash, columnSetKeyHash);
         }

         x3_2.b(columnUpdater, columnMaterialized, uiNode.d());
         x.i_2 columnScope = x.i_2.a;
         String level = a2.h_2.a(labels.MeldungTypeLabels.labelRes(meldungOverview.getType()), composer, 0);
         w0.e_2.c_2 verticalAlignment = alignment.j();
         composer.O(1545748337);
         // The semantics lambda captures level and meldungOverview, so a change to either must
         // rebuild it. As at the click lambda, | keeps both checks running on every pass.
         boolean semanticsInputsChanged = composer.N(level) | composer.k(meldungOverview);
         Object cachedSemantics = composer.f();
         if (semanticsInputsChanged || cachedSemantics == l_2.a.a()) {
            cachedSemantics = (xb.l_2<z_2, b0_2>) semantics -> applyItemSemantics(level, meldungOverview, semantics);
            composer.G(cachedSemantics);
         }

         xb.l_2 semanticsBlock = (xb.l_2) cachedSemantics;
         composer.F();
         // The header row carries the merged accessibility text built in applyItemSemantics.
         w0.l_2 headerModifier = c2.q_2.c(modifier, false, semanticsBlock, 1, null);
         e0_2 rowPolicy = i0_2.b(arrangement.b(), verticalAlignment, composer, 48);
         int rowKeyHash = j0.h_2.a(composer, 0);
         y_2 rowLocals = composer.B();
         w0.l_2 rowMaterialized = k_2.e(composer, headerModifier);
         xb.a_2<g_2> rowConstructor = uiNode.a();
         if (composer.q() == null) {
            j0.h_2.b();
         }

         composer.o();
         if (composer.l()) {
            composer.Q(rowConstructor);
         } else {
            composer.D();
         }

         l_2 rowUpdater = x3_2.a(composer);
         x3_2.b(rowUpdater, rowPolicy, uiNode.c());
         x3_2.b(rowUpdater, rowLocals, uiNode.e());
         xb.p_2 rowSetKeyHash = uiNode.b();
         if (rowUpdater.l() || !o_2.a(rowUpdater.f(), rowKeyHash)) {
            rowUpdater.G(rowKeyHash);
            rowUpdater.P(rowKeyHash, rowSetKeyHash);
         }

         x3_2.b(rowUpdater, rowMaterialized, uiNode.d());
         l0_2 rowScope = l0_2.a;
         warnLevelIconView(meldungOverview.getIcon(), composer, 0);
         m0_2.a(androidx.compose.foundation.layout.h_2.j(modifier, r2.h_2.h(10)), composer, 6);
         // The headline and the date below both take contentColor(meldungOverview), so they always
         // match.
         warnTextTitleView(meldungOverview.getHeadline(), theme.MeldungColors.contentColor(meldungOverview), composer, 0);
         composer.L();
         // Details are indented to line up with the title text
         w0.l_2 detailsModifier = androidx.compose.foundation.layout.e_2.i(modifier, r2.h_2.h(42), 0.0F, 0.0F, 0.0F, 14, null);
         e0_2 detailsPolicy = x.f_2.a(arrangement.c(), alignment.i(), composer, 0);
         int detailsKeyHash = j0.h_2.a(composer, 0);
         y_2 detailsLocals = composer.B();
         w0.l_2 detailsMaterialized = k_2.e(composer, detailsModifier);
         xb.a_2<g_2> detailsConstructor = uiNode.a();
         if (composer.q() == null) {
            j0.h_2.b();
         }

         composer.o();
         if (composer.l()) {
            composer.Q(detailsConstructor);
         } else {
            composer.D();
         }

         l_2 detailsUpdater = x3_2.a(composer);
         x3_2.b(detailsUpdater, detailsPolicy, uiNode.c());
         x3_2.b(detailsUpdater, detailsLocals, uiNode.e());
         xb.p_2 detailsSetKeyHash = uiNode.b();
         if (detailsUpdater.l() || !o_2.a(detailsUpdater.f(), detailsKeyHash)) {
            detailsUpdater.G(detailsKeyHash);
            detailsUpdater.P(detailsKeyHash, detailsSetKeyHash);
         }

         x3_2.b(detailsUpdater, detailsMaterialized, uiNode.d());
         m0_2.a(androidx.compose.foundation.layout.h_2.d(modifier, r2.h_2.h(15)), composer, 6);
         warnKantonOverview(meldungOverview.getCantons(), composer, 0);
         m0_2.a(androidx.compose.foundation.layout.h_2.d(modifier, r2.h_2.h(5)), composer, 6);
         // i & 112 passes now's verdict straight through, because now is the second parameter in
         // both functions.
         warnDateView(meldungOverview.getPublicationDate(), now, theme.MeldungColors.contentColor(meldungOverview), composer, i & 112);
         composer.L();
         composer.L();
         if (j0.o_2.L()) {
            j0.o_2.R();
         }
      }

      t2_2 scope = composer.s();
      if (scope != null) {
         scope.a((nextComposer, flags) -> recomposeWarnungsItem(meldungOverview, now, changed, nextComposer, (int) flags));
      }
   }

   // Merges the header into one accessibility node read as "level, headline".
   private static final b0_2 applyItemSemantics(String level, MeldungOverview meldungOverview, z_2 $this$semantics) {
      o_2.e($this$semantics, "$this$semantics");
      c2.x_2.h($this$semantics);
      // With a level label of "Warning" and a headline of "Storm", the node reads "Warning,
      // Storm".
      c2.x_2.q($this$semantics, level + ", " + meldungOverview.getHeadline());
      return b0_2.a;
   }

   private static final b0_2 recomposeWarnungsItem(MeldungOverview meldungOverview, LocalDate now, int changed, l_2 composer, int flags) {
      warnungsItem(meldungOverview, now, composer, i2_2.a(changed | 1));
      return b0_2.a;
   }
}
