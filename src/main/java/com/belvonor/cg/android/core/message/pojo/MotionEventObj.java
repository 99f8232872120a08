/*
 * Takes a snapshot of an Android MotionEvent into short-named fields, with one PointerProperties
 * and one PointerCoordObj per pointer. The constructor walks pointer indexes 0 to ptc-1 and fills
 * both arrays at the same index, so pps[i] and pts[i] describe the same pointer. toString is for
 * logging and expands both arrays with Arrays.toString.
 */
package com.belvonor.cg.android.core.message.pojo;

import android.view.MotionEvent;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class MotionEventObj  {

    long dt;
    long et;

    /**
     * act keeps the raw getAction value, so for a secondary pointer going down or up it still
     * carries the pointer index bits; a reader must mask it to get the bare action.
     */
    int act;
    int ptc;

    PointerProperties[] pps;

    PointerCoordObj[] pts;

    int mst;
    float xp;
    float yp;
    int dev;
    int ef;
    int src;
    int flg;
    int bs;

    public MotionEventObj(MotionEvent me) {
        dt = me.getDownTime();
        et = me.getEventTime();
        act = me.getAction();
        ptc = me.getPointerCount();
        // Both arrays are sized from the pointer count: a one-finger touch gives ptc 1 and
        // one-element arrays, and a two-finger touch gives 2.
        pps = new PointerProperties[ptc];
        pts = new PointerCoordObj[ptc];
        for (int i = 0; i < ptc; i++) {
            // getPointerProperties and getPointerCoords fill a caller-supplied holder, and the
            // wrapper constructors copy the values out at once.
            MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
            me.getPointerProperties(i, pp);
            pps[i] = new PointerProperties(pp);

            MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
            me.getPointerCoords(i, pc);
            pts[i] = new PointerCoordObj(pc);
        }

        // These values belong to the whole event rather than to one pointer, so they are read
        // once, outside the loop.
        mst = me.getMetaState();
        xp = me.getXPrecision();
        yp = me.getYPrecision();
        dev = me.getDeviceId();
        ef = me.getEdgeFlags();
        src = me.getSource();
        flg = me.getFlags();
        bs = me.getButtonState();
    }

    @Override
    public String toString() {
        return "MotionEventObj{" +
                "dt=" + dt +
                ", et=" + et +
                ", act=" + act +
                ", ptc=" + ptc +
                ", pps=" + Arrays.toString(pps) +
                ", pts=" + Arrays.toString(pts) +
                ", mst=" + mst +
                ", xp=" + xp +
                ", yp=" + yp +
                ", dev=" + dev +
                ", ef=" + ef +
                ", src=" + src +
                ", flg=" + flg +
                ", bs=" + bs +
                '}';
    }

    /**
     * Copies nine per-pointer values from PointerCoords as floats; other axes, reachable through
     * getAxisValue, are not kept.
     */
    static class PointerCoordObj{
        float x;
        float y;
        float pr;
        float sz;
        float tua;
        float tui;
        float tla;
        float tli;
        float ori;


        public PointerCoordObj(MotionEvent.PointerCoords pc){
            this.x = pc.x;
            this.y = pc.y;
            this.pr = pc.pressure;
            this.sz = pc.size;

            this.tua = pc.touchMajor;
            this.tui = pc.touchMinor;

            this.tla = pc.toolMajor;
            this.tli = pc.toolMinor;
            this.ori = pc.orientation;
        }

        @Override
        public String toString() {
            return "PointerCoordObj{" +
                    "x=" + x +
                    ", y=" + y +
                    ", pr=" + pr +
                    ", sz=" + sz +
                    ", tua=" + tua +
                    ", tui=" + tui +
                    ", tla=" + tla +
                    ", tli=" + tli +
                    ", ori=" + ori +
                    '}';
        }
    }

    /**
     * Keeps the pointer id, which stays stable across a gesture while the index can shift, and the
     * tool type, which Gson writes under tt.
     */
    static class PointerProperties {

        @SerializedName("id")
        public int id;

        @SerializedName("tt")
        public int toolType;

        public PointerProperties(MotionEvent.PointerProperties pp){
            this.id = pp.id;
            this.toolType = pp.toolType;
        }

        @Override
        public String toString() {
            return "PointerProperties{" +
                    "id=" + id +
                    ", toolType=" + toolType +
                    '}';
        }
    }

}
