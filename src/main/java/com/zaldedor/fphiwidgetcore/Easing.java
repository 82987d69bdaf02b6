/*
 * Easing curves that map an animation's normalised progress t, usually 0 to 1, to an eased value.
 * The Expo and Bounce methods delegate to private four-argument forms with start b = 0, change c =
 * 1 and duration d = 1. The Out and InOut variants of Back, Circle and Bounce are built by
 * mirroring or halving the In curve.
 */
package com.zaldedor.fphiwidgetcore;

public class Easing {
    public static float SmoothStep(float t) {
        // This cubic Hermite curve has zero slope at both ends; t = 0.5 gives 0.25 × 2 = 0.5.
        return ((t * t) * (3 - 2 *  t));
    }
    public static float SmootherStep(float t) {
        return ((t * t * t) * (t * (t * 6 - 15) + 10));
    }

    public static float InSin(float t) {
        return (float)(1.0 + Math.sin(t * (Math.PI / 2) - (Math.PI / 2)));
    }

    public static float OutSin(float t) {
        return (float)(Math.sin(t * (Math.PI / 2)));
    }

    public static float InOutSin(float t) {
        return (float)((1.0 + Math.sin(t * Math.PI - (Math.PI / 2))) / 2);
    }

    public static float InQuad(float t) {
        return t * t;
    }

    public static float OutQuad(float t) {
        return t * (2 - t);
    }

    public static float InOutQuad(float t) {
        // Both branches meet at t = 0.5: 2 × 0.25 = 0.5 and −1 + 3 × 0.5 = 0.5.
        return t < 0.5 ? 2 * t * t : -1 + (4 - 2 * t) * t;
    }

    public static float InCubic(float t) {
        return t * t * t;
    }

    public static float OutCubic(float t) {
        float tmpt = t - 1;
        return tmpt * tmpt * tmpt + 1;
    }

    public static float InOutCubic(float t) {
        if (t < 0.5)
            return 4 * t * t * t;

        float ts = 2 * t - 2;
        return (1 + (t - 1) * ts * ts);
    }

    public static float InQuart(float t) {
        return t * t * t * t;
    }

    public static float OutQuart(float t) {
        float tmpt = t - 1;
        return 1 - tmpt * tmpt * tmpt * tmpt;
    }

    public static float InOutQuart(float t) {
        float t1 = t - 1;
        return t < 0.5 ? 8 * t * t * t * t : 1 - 8 * t1 * t1 * t1 * t1;
    }


    public static float InQuint(float t) {
        return t * t * t * t * t;
    }

    public static float OutQuint(float t) {
        float tmpt = t - 1;
        return 1 + tmpt * tmpt * tmpt * tmpt * tmpt;
    }

    public static float InOutQuint(float t) {
        float t1 = t - 1;
        return t < 0.5 ? 16 * t * t * t * t * t : 1 + 16 * t1 * t1 * t1 * t1 * t1;
    }

    public static float InBack(float t) {
        // The sine term pulls the curve slightly below zero early on: t = 0.3 gives 0.027 − 0.06 ×
        // 0.809 ≈ −0.02. At t = 1 the result is 1, since sin(π) is 0.
        return (float)(t * t * t - 0.2f * t * Math.sin(t * Math.PI));
    }

    public static float OutBack(float t) {
        return 1 - InBack(1 - t);
    }

    public static float InOutBack(float t1) {
        float t = t1 * 2;
        // t is doubled so each half runs a full curve, which is then scaled by 0.5. The second
        // half is also offset by 0.5.
        return t1 < 0.5 ? InBack(t) * 0.5f : OutBack(t - 1) * 0.5f + 0.5f;
    }

    public static float InCircle(float t) {
        return (float)(1 - Math.sqrt(1 - t * t));
    }

    public static float OutCircle(float t) {
        return 1 - InCircle(1 - t);
    }

    public static float InOutCircle(float t1) {
        float t = t1 * 2;
        return t1 < 0.5 ? InCircle(t) * 0.5f : OutCircle(t - 1) * 0.5f + 0.5f;
    }


    public static float InExpo(float t) {
        return InExpo(t, 0, 1, 1);
    }

    public static float OutExpo(float t) {
        return OutExpo(t, 0, 1, 1);
    }

    public static float InOutExpo(float t) {
        return InOutExpo(t, 0, 1, 1);
    }

    /**
     * At t = 1 the factor (0.04 - 0.04) is 0, so the result is exactly 1. At t = 0 the division
     * by t gives infinity times 0, so the limit 0 is returned.
     */
    public static float InElastic(float t) {
        return t == 0 ? 0 : (float) ((0.04 - 0.04 / t) * Math.sin(25 * t) + 1);
    }

    public static float OutElastic(float t) {
        // The t == 1 check avoids dividing by zero in t − 1. At t = 0 the leading factor makes the
        // result 0.
        return t == 1 ? 1 : (float) (t * 0.04 / (t - 1) * Math.sin(25 * (t - 1)));
    }

    public static float InOutElastic(float t1) {
        float t = (float)(t1 - 0.5);
        // Shifting by 0.5 centres the curve. At an input of 0.5, t is 0, and 0.5 is returned
        // directly because the 0.01 / t terms would divide by zero.
        return t == 0 ? 0.5f : t < 0  ? (float) ((0.02 + 0.01 / t) * Math.sin(50 * t)) : (float)((0.02 - 0.01 / t) * Math.sin(50 * t) + 1);
    }

    public static float InBounce(float t) {
        return InBounce(t, 0, 1, 1);
    }

    public static float OutBounce(float t) {
        return OutBounce(t, 0, 1, 1);
    }

    public static float InOutBounce(float t) {
        return InOutBounce(t, 0, 1, 1);
    }


    //////////////////////////
    private static float InBounce(float t, float b, float c, float d) {
        return c - OutBounce(d - t, 0, c, d) + b;
    }

    private static float OutBounce(float t, float b, float c, float d) {
        // t is first normalised by d, then each branch subtracts its arc's centre in place. At t =
        // 1 the last branch gives 7.5625 × (0.125 / 2.75)² + 0.984375 = 0.015625 + 0.984375 = 1.
        if ((t /= d) < (1 / 2.75f)) {
            return c * (7.5625f * t * t) + b;
        } else if (t < (2 / 2.75f)) {
            return c * (7.5625f * (t -= (1.5f / 2.75f)) * t + .75f) + b;
        } else if (t < (2.5 / 2.75)) {
            return c * (7.5625f * (t -= (2.25f / 2.75f)) * t + .9375f) + b;
        } else {
            return c * (7.5625f * (t -= (2.625f / 2.75f)) * t + .984375f) + b;
        }
    }

    private static float InOutBounce(float t, float b, float c, float d) {
        return t < d / 2 ? InBounce(t * 2, 0, c, d) * 0.5f + b : OutBounce(t * 2 - d, 0, c, d) * 0.5f + c * 0.5f + b;
    }

    private static float InExpo(float t, float b, float c, float d) {
        // Without the t == 0 guard the result at 0 would be 2^−10 ≈ 0.001 instead of exactly b.
        return t == 0 ? b : c * (float)Math.pow(2, 10 * (t / d - 1)) + b;
    }

    private static float OutExpo(float t, float b, float c, float d) {
        return t == d ? b + c : c * (-(float)Math.pow(2, -10 * t / d) + 1) + b;
    }

    private static float InOutExpo(float t, float b, float c, float d) {
        if (t == 0)
            return b;
        if (t == d)
            return b + c;

        // t now runs from 0 to 2. The first half uses the In form, and the second uses the
        // pre-decremented --t for the Out form.
        t /= d / 2;
        if (t < 1) {
            return c / 2 * (float)Math.pow(2, 10 * (t - 1)) + b;
        }
        return c / 2 * (-(float)Math.pow(2, -10 * --t) + 2) + b;
    }
}
