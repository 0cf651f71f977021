/*
 * Callback reporting either a failure message or a result array of doubles.
 */
package com.cyronex.howard.taiwanMask;

public interface InternetCallBack {
    void Error(String message);
    void Success(double[] result);
}
