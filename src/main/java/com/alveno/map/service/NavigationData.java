/*
 * Holds the state of one navigation step: a geo node, the shown and spoken text, direction,
 * floor-change mode with the floor IDs before and after, a force-play flag, and a list of voice
 * points. Each voice point carries a milestone, a lower and an upper offset, and a play status.
 * The constructor fills that list with twelve fixed points, each starting at play status
 * defaultMilestone. voicePointIndex is an index into the list that callers keep up to date;
 * nothing here checks it against the list size. The other members only store and return values.
 */
package com.alveno.map.service;

import com.fenrovia.engine.SAILS;

import java.util.ArrayList;
import java.util.List;

public class NavigationData {
    public static int TYPE_ZERO=0;
    public static int TYPE_ONE=1;
    public static int TYPE_TWO=2;
    public static int TYPE_THREE=3;
    public static int TYPE_FOUR=4;
    public static int TYPE_FIVE=5;
    public static int TYPE_SIX=6;
    public static int TYPE_SEVEN=7;
    public static int TYPE_EIGHT=8;
    public static int TYPE_NINE=9;
    public static int TYPE_TEN=10;
    public static int TYPE_ELEVEN=11;

    public static int modeNone =0;
    public static int MODE_ONE=1;
    public static int MODE_TWO=2;

    public static int MODE_THREE=3;
    public static int DEFAULT_FLOOR_OFFSET_A=10;
    public static int DEFAULT_FLOOR_OFFSET_B=11;

    /**
     * Start value that the VoicePoint constructor gives to playStatus. It is a non-final static,
     * so each point takes whatever value it holds at the moment that point is built.
     */
    public static int defaultMilestone=0;
    private SAILS.GeoNode geoNode;
    private String navigationText;//导航文本
    private String navigationVoiceText;//导航语音文本
    private int naviDirection;//行进方向
    private int changeFloorMode;//楼层切换方式
    private String preFloor;//前一层的楼层ID
    private String toFloor;//后一层的楼层ID
    private int self;
    private String subtype;
    private boolean isForcePlay = false;
    private int voicePointIndex;//当前需要播放的语音在集合中的索引
    private List<VoicePoint> voicePoints;

    /**
     * Every new instance starts with the twelve default voice points from initVoicePoints.
     */
    public NavigationData(){
        initVoicePoints();
    }

    public SAILS.GeoNode getGeoNode() {
        return geoNode;
    }

    public void setNavigationVoiceText(String navigationVoiceText) {
        this.navigationVoiceText = navigationVoiceText;
    }


    public String getNavigationText() {
        return navigationText;
    }

    public String getNavigationVoiceText() {
        return navigationVoiceText;
    }

    public String getPreFloor() {
        return preFloor;
    }

    public int getSelf() {
        return self;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getToFloor() {
        return toFloor;
    }

    public int getVoicePointIndex() {
        return voicePointIndex;
    }

    /**
     * Returns the live list rather than a copy, so callers can change the points or their play
     * status in place.
     */
    public List<VoicePoint> getVoicePoints() {
        return voicePoints;
    }

    public boolean isForcePlay() {
        return isForcePlay;
    }

    /**
     * Replaces the current list with a new one holding twelve points in this fixed order. Calling
     * it again also sets every playStatus back to defaultMilestone, because it builds new
     * VoicePoint objects instead of updating the old ones.
     */
    public void initVoicePoints(){
        voicePoints=new ArrayList<>();
        // The arguments are milestone, floorOffset and ceilOffset, in that order; the fifth entry,
        // for example, has milestone 10, floorOffset 0 and ceilOffset 10000.
        voicePoints.add(new VoicePoint(3,0,1));
        voicePoints.add(new VoicePoint(5,0,1));
        voicePoints.add(new VoicePoint(5,0,1));
        voicePoints.add(new VoicePoint(5,0,0));
        voicePoints.add(new VoicePoint(10,0,10000));
        voicePoints.add(new VoicePoint(20,5,1));
        voicePoints.add(new VoicePoint(40,5,1));
        voicePoints.add(new VoicePoint(60,5,1));
        voicePoints.add(new VoicePoint(80,5,1));
        voicePoints.add(new VoicePoint(100,0,1000));
        voicePoints.add(new VoicePoint(3,0,12));
        voicePoints.add(new VoicePoint(0,0,10000));
    }

    /**
     * Prints every field, including each voice point through its own toString, so the output grows
     * with the size of the list.
     */
    @Override
    public String toString() {
        return "NavigationData{" +
                "geoNode=" + geoNode +
                ", navigationText='" + navigationText + '\'' +
                ", navigationVoiceText='" + navigationVoiceText + '\'' +
                ", naviDirection=" + naviDirection +
                ", changeFloorMode=" + changeFloorMode +
                ", preFloor='" + preFloor + '\'' +
                ", toFloor='" + toFloor + '\'' +
                ", self=" + self +
                ", subtype='" + subtype + '\'' +
                ", isForcePlay=" + isForcePlay +
                ", voicePointIndex=" + voicePointIndex +
                ", voicePoints=" + voicePoints +
                '}';
    }

    /**
     * A non-static inner class, so each point belongs to an enclosing NavigationData; code outside
     * this class has to create one through an instance, e.g. data.new VoicePoint(...).
     */
    public class VoicePoint{

        public VoicePoint(double milestone,double floorOffset,double ceilOffset){
            this.milestone=milestone;
            this.floorOffset=floorOffset;
            this.ceilOffset=ceilOffset;
            playStatus=defaultMilestone;
        }



        private double milestone;
        private double floorOffset;
        private double ceilOffset;
        /**
         * Milestone and the two offsets have no setters and stay fixed once built; only playStatus
         * changes after construction, through setPlayStatus.
         */
        private int  playStatus;

        public double getCeilOffset() {
            return ceilOffset;
        }

        public double getFloorOffset() {
            return floorOffset;
        }

        public double getMilestone() {
            return milestone;
        }

        public int getPlayStatus() {
            return playStatus;
        }

        @Override
        public String toString() {
            return "VoicePoint{" +
                    "milestone=" + milestone +
                    ", floorOffset=" + floorOffset +
                    ", ceilOffset=" + ceilOffset +
                    ", playStatus=" + playStatus +
                    '}';
        }

        public void setPlayStatus(int playStatus) {
            this.playStatus = playStatus;
        }
    }

    public void setGeoNode(SAILS.GeoNode geoNode) {
        this.geoNode = geoNode;
    }

    public int getNaviDirection() {
        return naviDirection;
    }

    public void setPreFloor(String preFloor) {
        this.preFloor = preFloor;
    }

    /**
     * Stored as given, with no check against the size of voicePoints.
     */
    public void setVoicePointIndex(int voicePointIndex) {
        this.voicePointIndex = voicePointIndex;
    }

    public void setToFloor(String toFloor) {
        this.toFloor = toFloor;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setNavigationText(String navigationText) {
        this.navigationText = navigationText;
    }

    public void setNaviDirection(int naviDirection) {
        this.naviDirection = naviDirection;
    }

    public void setSelf(int self) {
        this.self = self;
    }

    public void setChangeFloorMode(int changeFloorMode) {
        this.changeFloorMode = changeFloorMode;
    }

    /**
     * Keeps the caller's list by reference, so later changes made on either side are shared;
     * passing null makes getVoicePoints return null.
     */
    public void setVoicePoints(List<VoicePoint> voicePoints) {
        this.voicePoints = voicePoints;
    }

    public void setForcePlay(boolean forcePlay) {
        isForcePlay = forcePlay;
    }
}
