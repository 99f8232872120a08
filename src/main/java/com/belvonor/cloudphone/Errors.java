/*
 * Groups three numeric error codes; each constant's value equals the number in its name.
 */
package com.belvonor.cloudphone;

public interface Errors {
    int ERR_10043 = 10043;
    int ERR_10041 = 10041;
    int ERR_10042 = 10042;
}
