/*
 * Declares the two checks a view answers to say whether it can be pulled down or pulled up.
 */
package com.oblerel.librar.pullableview;

public interface Pullable {
    /**
     * 判断是否可以下拉
     */
    boolean canPullDown();

    /**
     * 判断是否可以上拉
     */
    boolean canPullUp();
}
