/*
 * Matches a menu label against keyword groups in order and returns the drawable at the same index
 * in ICONS, falling back to a link icon when no group matches. The two arrays are parallel, so
 * group i pairs with icon i, and both must keep the same length and order.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import id.konter.R;

/**
 * Picks an icon for a navigation menu entry that the server sends, from words in its label.
 */
public class IconProvider {
    /**
     * Groups are tested top to bottom and the first match wins, so a label with words from two
     * groups gets the earlier group's icon.
     */
    private static final String[][] KEYWORDS = {
            {"transaksi", "riwayat", "pesanan"},
            {"saldo", "deposit", "top up", "topup", "isi ulang", "transfer"},
            {"akun", "profil", "verifikasi"},
            {"favorit"},
            {"beranda", "home"},
            {"blog", "berita", "artikel"},
            {"bantuan", "faq", "panduan", "cara"},
            {"hubungi", "kontak", "layanan pelanggan"},
            {"syarat", "ketentuan", "kebijakan", "privasi"},
            {"promo", "diskon"}
    };
    private static final int[] ICONS = {
            R.drawable.ic_navb_transaksi,
            R.drawable.ic_navb_saldo,
            R.drawable.ic_navb_akun,
            R.drawable.ic_navb_favorite,
            R.drawable.ic_navb_home,
            R.drawable.ic_menu_article,
            R.drawable.ic_menu_help,
            R.drawable.ic_menu_contact,
            R.drawable.ic_menu_policy,
            R.drawable.ic_menu_promo
    };

    private final Context context;

    public IconProvider(Context context) {
        this.context = context;
    }

    /** The icon of the first group whose word occurs in the label; a link icon otherwise. */
    public Drawable getIcon(String label) {
        // Lowercasing with Locale.ROOT makes the match case-insensitive regardless of the device
        // language; for example, "Riwayat Transaksi" becomes "riwayat transaksi", which contains
        // "transaksi" and so gets ic_navb_transaksi.
        String text = label.toLowerCase(Locale.ROOT);
        for (int i = 0; i < KEYWORDS.length; i++) {
            for (String keyword : KEYWORDS[i]) {
                // contains matches substrings, so a keyword also matches inside a longer word of
                // the label.
                if (text.contains(keyword)) {
                    return ContextCompat.getDrawable(context, ICONS[i]);
                }
            }
        }
        return ContextCompat.getDrawable(context, R.drawable.ic_menu_link);
    }
}
