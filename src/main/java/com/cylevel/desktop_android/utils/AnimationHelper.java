/*
 * Runs view animations for the app through one lazily created shared instance: alpha fades, height
 * expand and collapse, and a press-and-release scale bounce, plus hiding the soft keyboard. The
 * animator-based methods signal completion by calling the callback's onError from their end
 * listener. The animation methods and hideKeyboard catch their exceptions and log or print them
 * instead of throwing.
 */
package com.cylevel.desktop_android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;

import com.cylevel.desktop_android.HrlogApp;
import com.cylevel.desktop_android.callback.ErrorCallback;

/**
 * Gestiona animaciones
 */
public class AnimationHelper {

    /**
     * Instancia es singleton
     */
    private static AnimationHelper instance;

    /**
     * Devuelve instancia es singleton
     */
    public static AnimationHelper getInstance() {
        if (instance == null)
            instance = new AnimationHelper();
        return instance;
    }

    /**
     * Muestra u oculta una vista con un fundido
     */
    public void fade(final View view, boolean fadeIn, int timeMs, final ErrorCallback doneCallback) {
        if (view == null)
            return;
        try {
            int startAlpha;
            int targetEnd;
            if (fadeIn) {
                // Fading in is skipped when the view is already fully opaque. Fading out has no
                // such check, so an already hidden view is made visible and animated from alpha 1
                // to 0 again.
                if (view.getAlpha() == 1)
                    return;
                // Both directions jump to a fixed start alpha instead of the current one. For
                // example, a view at alpha 0.4 that fades in snaps to 0 first.
                startAlpha = 0;
                targetEnd = 1;
            } else {
                startAlpha = 1;
                targetEnd = 0;
            }
            // The view must be visible for a fade-in to show. For a fade-out this also undoes an
            // earlier GONE until the end listener sets it again.
            view.setVisibility(View.VISIBLE);
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(view, View.ALPHA, startAlpha, targetEnd));
            set.setDuration(timeMs);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only a fade-out that reached alpha 0 makes the view GONE, so it stops taking
                    // layout space. Both directions then call the callback.
                    if (view.getAlpha() == 0 && targetEnd == 0)
                        view.setVisibility(View.GONE);
                    if (doneCallback != null)
                        doneCallback.onError();
                }

                // Cancellation does nothing here, but an AnimatorSet still dispatches
                // onAnimationEnd after a cancel, so the end logic runs then.
                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            set.start();
        } catch (Exception e) {
            AppLogger.log("AnimationUtils", e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Expande una vista
     */
    public void expand(final View view, int targetHeight) {
        try {
            // The duration comes from the platform's medium animation time resource.
            int timeMs = HrlogApp.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime);
            // A targetHeight of 0 means wrap content. Layout constants are not measure specs: the
            // width spec is the one that matching the parent's inner width gives.
            View parent = (View) view.getParent();
            view.measure(
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                            parent.getPaddingLeft() + parent.getPaddingRight(), ViewGroup.LayoutParams.MATCH_PARENT),
                    targetHeight == 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                            : View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY));
            // The measured height is the size the animation grows to. For example, 200 px measured
            // gives a height of 100 px at interpolatedTime 0.5.
            final int measuredHeight = view.getMeasuredHeight();
            // The height is set to 1 px before the view becomes visible, so it appears at almost
            // no height rather than at its previous size.
            view.getLayoutParams().height = 1;
            view.setVisibility(View.VISIBLE);
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the final frame the height switches to WRAP_CONTENT. After the animation
                    // the view follows its content's height rather than a fixed pixel value.
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (measuredHeight * interpolatedTime);
                    // Only the layout params changed, so each frame must request a new layout for
                    // the change to show.
                    view.requestLayout();
                }

                // Returning true tells the animation framework that the view's bounds change on
                // every frame.
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(timeMs);
            view.startAnimation(animation);
        } catch (Exception e) {
            AppLogger.log("AnimationUtils", "ERROR: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Colapsa una vista
     */
    public void collapse(final View view) {
        try {
            int timeMs = HrlogApp.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime);
            // Collapse starts from the last measured height, so the view must already have been
            // measured. An unmeasured view has height 0 and simply disappears at the end.
            final int startHeight = view.getMeasuredHeight();
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        // The last frame hides the view with GONE instead of setting its height to
                        // 0. The layout params keep the last intermediate height, and expand
                        // measures again and overwrites it.
                        view.setVisibility(View.GONE);
                    } else {
                        // The height shrinks linearly. For example, starting from 300 px, at
                        // interpolatedTime 0.25 the height is 300 - 75 = 225 px.
                        view.getLayoutParams().height = startHeight - (int) (startHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(timeMs);
            view.startAnimation(animation);
        } catch (Exception e) {
            AppLogger.log("AnimationUtils", "ERROR: " + e);
            e.printStackTrace();
        }

    }
    /**
     * oculta el teclado
     */
    public void hideKeyboard(Activity context) {
        if (context == null)
            return;
        try {
            // The keyboard is hidden through the focused view's window token. With nothing focused
            // this step is skipped.
            View view = context.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // Setting the window's soft input mode also keeps the keyboard from appearing
            // automatically on this window afterwards, even when no view had focus.
            context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
    }

    /**
     * Simula click en una vista
     */
    public void animatePress(final View view, final boolean toPressed, final ErrorCallback doneCallback) {
        if (view == null)
            return;
        // A scale of 0.9 shrinks the view to 90 percent of its size, and 1 restores it.
        float scale = toPressed ? 0.9f : 1f;
        try {
            AnimatorSet set = new AnimatorSet();
            // Passing a single value animates from the view's current scale, so a press that was
            // interrupted midway continues from wherever it stopped.
            ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", scale);
            ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", scale);
            set.play(animX).with(animY);
            set.setDuration(100);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A press runs in two 100 ms steps: the view shrinks, then this recursive call
                    // grows it back to 1. Only the release step calls the callback, about 200 ms
                    // after the start.
                    if (toPressed)
                        animatePress(view, false, doneCallback);
                    else if (doneCallback != null)
                        doneCallback.onError();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            set.start();
        } catch (Exception e) {
            AppLogger.log("AnimationUtils", e.getMessage());
            e.printStackTrace();
        }
    }
}
