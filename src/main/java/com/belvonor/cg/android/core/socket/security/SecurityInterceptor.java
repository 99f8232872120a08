/*
 * Contract for a two-way byte transformation whose failures surface as GeneralSecurityException.
 */
package com.belvonor.cg.android.core.socket.security;

import java.security.GeneralSecurityException;

public interface SecurityInterceptor {
    byte[] encrypt(byte[] data) throws GeneralSecurityException;
    byte[] decrypt(byte[] data) throws GeneralSecurityException;
}
