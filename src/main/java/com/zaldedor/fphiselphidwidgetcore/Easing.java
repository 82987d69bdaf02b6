/*
 * Easing curves that map a progress value t, normally in [0,1], to an eased value that starts at 0
 * and ends at 1. The simple curves are closed-form polynomials, sines or circles. The bounce and
 * exponential public forms delegate to private four-argument forms (time, start b, change c,
 * duration d), fixing b=0, c=1 and d=1. The Out variants mirror In variants as 1 - In(1 - t). The
 * InOut variants double t and join a scaled In half to a shifted Out half.
 */
package com.zaldedor.fphiselphidwidgetcore;

/**
 * Easing Math
 */

public class Easing {
    static public float InBounce(float t) {
        return InBounce(t, 0, 1, 1);
    }

    static public float OutBounce(float t) {
        return OutBounce(t, 0, 1, 1);
    }

    static public float InOutBounce(float t) {
        return InOutBounce(t, 0, 1, 1);
    }

    static public float InExpo(float t) {
        return InExpo(t, 0, 1, 1);
    }

    static public float OutExpo(float t) {
        return OutExpo(t, 0, 1, 1);
    }

    static public float InOutExpo(float t) {
        return InOutExpo(t, 0, 1, 1);
    }

    static public float InBack(float t) {
        // The sine term is positive on (0,1), so the curve briefly dips below zero. At t=0.3 the
        // value is 0.027 - 0.06*0.809 ≈ -0.021, and at t=1 it is exactly 1 because sin(pi) is 0.
        return (float) (t * t * t - t * 0.2f * Math.sin(t * Math.PI));
    }

    static public float OutBack(float t) {
        return 1.0f - InBack(1.0f - t);
    }

    static public float InOutBack(float t) {
        t *= 2.0f;

        // The first half maps In onto [0, 0.5]. The second half maps Out onto [0.5, 1], so t=0.5
        // gives 0.5 from either side.
        return (t < 1.0) ? InBack(t) * 0.5f : OutBack(t - 1.0f) * 0.5f + 0.5f;
    }

    static public float InCircle(float t) {
        // Defined only for |t| <= 1. Beyond that the square root is NaN.
        return (float) (1 - Math.sqrt(1 - t * t));
    }

    static public float OutCircle(float t) {
        return 1.0f - InCircle(1 - t);
    }

    static public float InOutCircle(float t) {
        t *= 2.0f;

        return (t < 1.0) ? InCircle(t) * 0.5f : OutCircle(t - 1.0f) * 0.5f + 0.5f;
    }

    static public float InCubic(float t) {
        return t * t * t;
    }

    static public float InOutCubic(float t) {
        // Both branches meet at t=0.5: 4*0.125 = 0.5 and 1 + (-0.5)*(-1)*(-1) = 0.5.
        return (t < 0.5) ? 4.0f * t * t * t : 1.0f + (t - 1.0f) * (2.0f * t - 2.0f) * (2.0f * t - 2.0f);
    }

    static public float InOutQuad(float t) {
        // At t=0.5 the second branch gives (4 - 1)*0.5 - 1 = 0.5, matching 2*0.25 from the first.
        return (t < 0.5) ? 2.0f * t * t : (4.0f - 2.0f * t) * t + -1.0f;
    }

    static public float InOutQuart(float t) {
        return (t < 0.5) ? 8.0f * t * t * t * t : 1.0f - 8.0f * (t - 1.0f) * (t - 1.0f) * (t - 1.0f) * (t - 1.0f);
    }

    static public float InOutQuint(float t) {
        return (t < 0.5) ? 16.0f * t * t * t * t * t : 1.0f + 16.0f * (t - 1.0f) * (t - 1.0f) * (t - 1.0f) * (t - 1.0f) * (t - 1.0f);
    }


    static public float InQuad(float t) {
        return t * t;
    }

    static public float InQuart(float t) {
        return t * t * t * t;
    }

    static public float InQuint(float t) {
        return t * t * t * t * t;
    }

    /**
     * Easing declaration
     */

    static private float InBounce(float t, float b, float c, float d) {
        // Runs OutBounce backwards in time and flips it vertically, so the bounces occur at the
        // start.
        return c - OutBounce(d - t, 0, c, d) + b;
    }

    static private float OutBounce(float t, float b, float c, float d) {
        // After t is normalised by d, four parabolas cover [0,1], split at 1/2.75, 2/2.75 and
        // 2.5/2.75. Each uses postFix * t where both equal the shifted t, which is a square.
        // Example: at t=1 the last branch shifts t to about 0.04545, giving 7.5625*0.002066 +
        // 0.984375 = 1.
        if ((t /= d) < (1 / 2.75f)) {
            return c * (7.5625f * t * t) + b;
        } else if (t < (2 / 2.75f)) {
            float postFix = t -= (1.5f / 2.75f);
            return c * (7.5625f * (postFix) * t + 0.75f) + b;
        } else if (t < (2.5 / 2.75)) {
            float postFix = t -= (2.25f / 2.75f);
            return c * (7.5625f * (postFix) * t + 0.9375f) + b;
        } else {
            float postFix = t -= (2.625f / 2.75f);
            return c * (7.5625f * (postFix) * t + 0.984375f) + b;
        }
    }

    static private float InOutBounce(float t, float b, float c, float d) {
        return (t < d / 2.0f) ? InBounce(t * 2.0f, 0.0f, c, d) * 0.5f + b : OutBounce(t * 2.0f - d, 0.0f, c, d) * 0.5f + c * 0.5f + b;
    }

    static private float InExpo(float t, float b, float c, float d) {
        // 2^(10*(0-1)) ≈ 0.000977 is not zero, so t=0 is special-cased to return exactly b.
        return t != 0.0f ? b + c * (float) Math.pow(2, 10.0f * (t / d - 1)) : b;
    }

    static private float OutExpo(float t, float b, float c, float d) {
        // Likewise 1 - 2^-10 is not 1, so t=d returns exactly b+c.
        return t == d ? b + c : b + c * (-(float) Math.pow(2, -10.0f * t / d) + 1);
    }

    static private float InOutExpo(float t, float b, float c, float d) {
        if (t == 0) {
            return b;
        }
        if (t == d) {
            return b + c;
        }
        // t is rescaled so the midpoint becomes 1. The pre-decrement below shifts the second half
        // back to start at 0.
        if ((t /= d / 2.0f) < 1.0f) {
            return (c / 2.0f) * (float) Math.pow(2, 10.0f * (t - 1.0f)) + b;
        }
        return (c / 2.0f) * (-(float) Math.pow(2, -10.0f * --t) + 2.0f) + b;
    }

    static public float InSin(float t) {
        // Equivalent to 1 - cos(pi/2 * t).
        return (float) (1.0 + Math.sin(Math.PI / 2 * t - Math.PI / 2));
    }

    static public float OutSin(float t) {
        return (float) Math.sin(t * (Math.PI / 2));
    }

    static public float InOutSin(float t) {
        return (float) (0.5 * (1 + Math.sin(Math.PI * t - Math.PI / 2)));
    }

    static public float SmoothStep(float t) {
        // 3t² - 2t³ has zero slope at both ends. SmootherStep below also has zero second
        // derivative there.
        return t * t * (3f - 2f * t);
    }

    static public float SmootherStep(float t) {
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    static public float OutCubic(float t) {
        // (t-1)³ + 1. For example, t=0.5 gives 0.875.
        float postFix = t - 1.0f;
        return postFix * postFix * postFix + 1;
    }

    static public float OutQuad(float t) {
        return t * (2 - t);
    }

    static public float OutQuart(float t) {
        float postFix = t - 1.0f;
        return 1 - postFix * postFix * postFix * postFix;
    }

    static public float OutQuint(float t) {
        float postFix = t - 1.0f;
        return 1 + postFix * postFix * postFix * postFix * postFix;
    }

    /**
     * Elastic
     */

    static public float InElastic(float t) {
        // Divides by t, so t=0 would give infinity times zero: its limit 0 is returned. OutElastic
        // divides by t-1 and InOutElastic by t-0.5 in the same way, and return 1 and 0.5 there.
        return t == 0 ? 0 : (float) (1 + ((0.01 + 0.03) - (0.01 + 0.03) / t) * Math.sin(t * (10 + 15)));
    }

    static public float OutElastic(float t) {
        return t == 1 ? 1 : (float) ((t) * (0.01 + 0.03) / (t - 1) * Math.sin((t - 1) * (10 + 15)));
    }

    static public float InOutElastic(float t) {
        // The test both shifts t to be centred on zero and chooses the branch. For input 0.25, t
        // becomes -0.25 and the first formula is used.
        return t == 0.5f ? 0.5f : ((t -= 0.5) < 0) ? (float) ((0.01 / t + (0.01 + 0.01)) * Math.sin(t * (2 * (10 + 15))))
                : (float) (1 + ((0.01 + 0.01) - 0.01 / t) * Math.sin(t * (2 * (10 + 15))));
    }
}
