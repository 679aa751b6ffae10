package com.telratro.android;

import android.view.WindowManager;

/** Define o modo de recorte da tela nos parâmetros da janela. */
public final class WindowLayoutParams {
    private WindowLayoutParams() {
    }

    /**
     * Sets only the cutout mode; other window parameters stay unchanged.
     */
    public static void setLayoutInDisplayCutoutMode(final WindowManager.LayoutParams params, final int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
