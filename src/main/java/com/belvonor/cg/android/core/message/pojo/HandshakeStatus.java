/*
 * Holds handshake result values, all as public strings, including Width and Height, with no parser
 * or setter here. toString quotes each value, so an unset Code prints as Code='null'.
 */
package com.belvonor.cg.android.core.message.pojo;

public class HandshakeStatus {
    public String Code;
    public String Dscr;
    public String UserId;
    public String SessionId;
    public String Width;
    public String Height;

    @Override
    public String toString() {
        return "HandshakeStatus{" +
                "Code='" + Code + '\'' +
                ", Dscr='" + Dscr + '\'' +
                ", UserId='" + UserId + '\'' +
                ", SessionId='" + SessionId + '\'' +
                ", Width='" + Width + '\'' +
                ", Height='" + Height + '\'' +
                '}';
    }
}
