/*
 * Holds a route plan as an object tree that XStream turns into XML and reads back, with the root
 * element named Plant. The root constructor creates three sections: project settings, task
 * progress counters and the waypoint section. The waypoint section holds shared default values and
 * the list of placemarks. Each placemark carries its coordinates as one comma-joined string, its
 * own speed, gimbal angle and index, an optional action list and optional per-point values. Action
 * entries copy their name string from EnumPointAction, so the XML holds that string and not the
 * enum constant. XStream reads fields rather than getters, so the field names set the element
 * names and renaming a getter leaves the XML unchanged.
 */
package com.evralix.api.RoutePlanning;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the root element name; without the alias XStream would write the fully qualified class name
 * as the root tag.
 */
@XStreamAlias("Plant")
public class RoutePlanBean {

    // 构造函数
    public RoutePlanBean() {
        // All three sections are built up front, so the getters on a newly constructed plan return
        // objects rather than null and each section gets written out.
        Project = new ProjectBean();
        Task = new TaskBean();
        WayPoint = new WayPointBean();
    }

    public ProjectBean getProject() {
        return Project;
    }

    public void setProject(ProjectBean project) {
        Project = project;
    }

    public TaskBean getTask() {
        return Task;
    }

    public void setTask(TaskBean task) {
        Task = task;
    }

    public WayPointBean getWayPoint() {
        return WayPoint;
    }

    public void setWayPoint(WayPointBean wayPoint) {
        WayPoint = wayPoint;
    }

    /**
     * These capitalized names become the elements Project, Task and WayPoint, so renaming a field
     * changes the file format that existing XML must match.
     */
    private ProjectBean Project;
    private TaskBean Task;
    private WayPointBean WayPoint;

    /**
     * 工程设置
     */
    public static class ProjectBean {
        /**
         * Strings start empty rather than null because XStream skips null fields, so these
         * elements appear even when unset. ReturnHome starts at 1 and Version at 2. The other
         * numbers keep their declared initializers or zero.
         */
        public ProjectBean() {
            this.Path = "";
            this.ProjectName = "";
            this.OldRangeArea = "";
            this.ReturnHome = 1;
            this.outlineHeights = "";
            this.Version = 2;
        }

        public int getRefrenceHeight() {
            return refrenceHeight;
        }

        public void setRefrenceHeight(int refrenceHeight) {
            this.refrenceHeight = refrenceHeight;
        }

        public int getVersion() {
            return Version;
        }

        public void setVersion(int version) {
            Version = version;
        }

        /**
         * A second setAirDistance further down takes an int. An int argument selects that overload
         * and a float argument selects this one, and both write the same float field.
         */
        public void setAirDistance(float airDistance) {
            AirDistance = airDistance;
        }

        // 字段顺序即 XML 中的节点顺序
        private String Path;            // 路径
        private String ProjectName;

        /**
         * 工程类型
         */
        private int Type=3;
        private int Figure=1;
        /**
         * 倾斜拍摄位置信息
         */
        private int Camera=1;           // 多角度拍摄的位置信息
        private int Video=0;
        /**
         * It has no initializer because the constructor sets it to 2, which runs after the field
         * initializers.
         */
        private int Version;            // 版本信息
        private int EV=19;
        private int ISO=0;
        /**
         * It has no initializer and the constructor does not touch it, so it is 0.0 until a setter
         * runs.
         */
        private float AirDistance;
        private int Overlap=75;              // 航向重叠
        private int Sidelap=60;             // 旁向重叠
        private int AirNums;               // 航线条数
        private int AirStrips;             // 航线条数
        private int ReturnHome;             // 任务完成是否全局返航
        private int EndOrder=2;
        private String OldRangeArea;
        private int extendDistance;
        private String outlineHeights;
        private int refrenceHeight;
        private int FlyAngle;
        private int OldArea;
        private int StartDirection;
        private float SideDistance;
        private int addPointType;

        public float getSideDistance() {
            return SideDistance;
        }

        public void setSideDistance(float SideDistance) {
            this.SideDistance = SideDistance;
        }

        public int getAddPointType() {
            return addPointType;
        }

        public void setAddPointType(int addPointType) {
            this.addPointType = addPointType;
        }

        public String getPath() {
            return Path;
        }

        public void setPath(String path) {
            Path = path;
        }

        public String getProjectName() {
            return ProjectName;
        }

        public void setProjectName(String projectName) {
            ProjectName = projectName;
        }

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        public int getFigure() {
            return Figure;
        }

        public void setFigure(int figure) {
            Figure = figure;
        }

        public int getCamera() {
            return Camera;
        }

        public void setCamera(int camera) {
            Camera = camera;
        }

        public int getVideo() {
            return Video;
        }

        public void setVideo(int video) {
            Video = video;
        }

        public int getEV() {
            return EV;
        }

        public void setEV(int EV) {
            this.EV = EV;
        }

        public int getISO() {
            return ISO;
        }

        public void setISO(int ISO) {
            this.ISO = ISO;
        }

        public int getOverlap() {
            return Overlap;
        }

        public void setOverlap(int overlap) {
            Overlap = overlap;
        }

        public int getSidelap() {
            return Sidelap;
        }

        public void setSidelap(int sidelap) {
            Sidelap = sidelap;
        }

        public int getAirNums() {
            return AirNums;
        }

        public void setAirNums(int airNums) {
            AirNums = airNums;
        }

        public int getAirStrips() {
            return AirStrips;
        }

        public void setAirStrips(int airStrips) {
            AirStrips = airStrips;
        }

        public float getAirDistance() {
            return AirDistance;
        }

        /**
         * The int is widened into the float field, so whole-number callers land here and
         * fractional values need the float overload above.
         */
        public void setAirDistance(int airDistance) {
            AirDistance = airDistance;
        }

        public int getReturnHome() {
            return ReturnHome;
        }

        public void setReturnHome(int returnHome) {
            ReturnHome = returnHome;
        }

        public int getEndOrder() {
            return EndOrder;
        }

        public void setEndOrder(int endOrder) {
            EndOrder = endOrder;
        }

        public String getOldRangeArea() {
            return OldRangeArea;
        }

        public void setOldRangeArea(String oldRangeArea) {
            OldRangeArea = oldRangeArea;
        }

        public int getExtendDistance() {
            return extendDistance;
        }

        public void setExtendDistance(int extendDistance) {
            this.extendDistance = extendDistance;
        }

        public String getOutlineHeights() {
            return outlineHeights;
        }

        public void setOutlineHeights(String outlineHeights) {
            this.outlineHeights = outlineHeights;
        }

        public int getFlyAngle() {
            return FlyAngle;
        }

        public void setFlyAngle(int FlyAngle) {
            this.FlyAngle = FlyAngle;
        }

        public int getOldArea() {
            return OldArea;
        }

        public void setOldArea(int OldArea) {
            this.OldArea = OldArea;
        }

        public int getStartDirection() {
            return StartDirection;
        }

        public void setStartDirection(int StartDirection) {
            this.StartDirection = StartDirection;
        }
    }

    /**
     * 任务完成情况
     */
    public static class TaskBean {

        /**
         * A new plan writes WorkCondition as 1 and the three others as 0 until the setters update
         * them.
         */
        private int WorkCondition=1;     //运行状态
        private int PlanNum=0;           //任务拍摄张数
        private int PlanTime=0;          //耗费时长
        /**
         * This is a double, unlike the int counters above, so fractional progress is kept as
         * given.
         */
        private double PlanPct=0;

        public int getWorkCondition() {
            return WorkCondition;
        }

        public void setWorkCondition(int workCondition) {
            WorkCondition = workCondition;
        }

        public int getPlanNum() {
            return PlanNum;
        }

        public void setPlanNum(int planNum) {
            PlanNum = planNum;
        }

        public int getPlanTime() {
            return PlanTime;
        }

        public void setPlanTime(int planTime) {
            PlanTime = planTime;
        }

        public double getPlanPct() {
            return PlanPct;
        }

        public void setPlanPct(double planPct) {
            PlanPct = planPct;
        }
    }

    /**
     * 航点信息
     */
    public static class WayPointBean
    {

        /**
         * These field names become the child elements commonValue and WayPoints inside WayPoint.
         */
        private commonValueBean commonValue;
        private WaypointsBean WayPoints;

        /**
         * Both children are created here, and WaypointsBean creates its own list too. So
         * getWaypointsBean().getPlacemark() can be called on a new plan without null checks.
         */
        public WayPointBean()
        {
            this.commonValue = new commonValueBean();
            this.WayPoints = new WaypointsBean();
        }

        public commonValueBean getCommonValue() {
            return commonValue;
        }

        public void setCommonValue(commonValueBean commonValue) {
            this.commonValue = commonValue;
        }

        /**
         * The accessor name differs from the field WayPoints. Only the field name shapes the XML.
         */
        public WaypointsBean getWaypointsBean() {
            return WayPoints;
        }

        public void setWaypointsBean(WaypointsBean waypointsBean) {
            this.WayPoints = waypointsBean;
        }
    }

    /**
     * 默认的高度、速度和云台角度值
     */
    public static class commonValueBean {
        /**
         * None of the three is initialized, so each defaults to 0 and is written under its field
         * name, heigtV included.
         */
        private int heigtV;
        private int speedV;
        private int gimbalAngleV;

        public int getHeigtV() {
            return heigtV;
        }

        public void setHeigtV(int heigtV) {
            this.heigtV = heigtV;
        }

        public int getSpeedV() {
            return speedV;
        }

        public void setSpeedV(int speedV) {
            this.speedV = speedV;
        }

        public int getGimbalAngleV() {
            return gimbalAngleV;
        }

        public void setGimbalAngleV(int gimbalAngleV) {
            this.gimbalAngleV = gimbalAngleV;
        }
    }

    /**
     * 航点位置信息
     */
    public static class WaypointsBean {
        /**
         * The implicit mapping drops the list wrapper, so each entry is written straight inside
         * the WayPoints element as its own Placemark element.
         */
        @XStreamImplicit(itemFieldName = "Placemark")
        List<PlacemarkBean> Placemark;

        public WaypointsBean()
        {
            // The list starts empty, so points can be added without a null check. A plan with no
            // points writes WayPoints with no Placemark children.
            Placemark = new ArrayList<PlacemarkBean>();
        }

        public List<PlacemarkBean> getPlacemark() {
            return Placemark;
        }

        public void setPlacemark(List<PlacemarkBean> placemark) {
            this.Placemark = placemark;
        }
    }

    public static class PlacemarkBean {
        private int speed;

        private String coordinates;

        private int gimbalAngle;

        // 航点序号
        private int name;

        /**
         * This holds the count from the most recent getActionCount call, since that getter writes
         * it back. It has no setter of its own.
         */
        private int actionCount;

        /**
         * The constructors leave actions and common unset, so both stay null until their setters
         * are called.
         */
        private actionsBean actions;

        private commonBean common;

        public int getActionCount() {
            // The method counts the entries in actions.subAction and treats a missing actions
            // object or list as zero. For example, two subAction entries give 2.
            if( this.actions != null && this.actions.subAction != null)
            {
                actionCount = this.actions.subAction.size();
            }
            else
            {
                actionCount = 0;
            }

            return actionCount;
        }

        /**
         * This constructor leaves speed and gimbalAngle at 0. The six-argument constructor below
         * sets them as well.
         */
        @Deprecated
        public PlacemarkBean(int name,String longitude,String latitude,String height)
        {

            this.name = name;
            // The three strings are joined with commas and no spaces in longitude, latitude,
            // height order. For example, "120.5", "30.2" and "80" give coordinates
            // "120.5,30.2,80".
            this.coordinates = longitude +"," + latitude +","+height;
        }

        /**
         * gimbalAngle is passed before speed, so swapping the last two int arguments still
         * compiles but exchanges the two values.
         */
        public PlacemarkBean (int name,String longitude,String latitude,String height,int gimbalAngle,int speed )
        {
            this.name = name;
            this.coordinates = longitude +"," + latitude +","+height;

            this.speed = speed;
            this.gimbalAngle = gimbalAngle;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getGimbalAngle() {
            return gimbalAngle;
        }

        public void setGimbalAngle(int gimbalAngle) {
            this.gimbalAngle = gimbalAngle;
        }

        public String getCoordinates() {
            return coordinates;
        }

        /**
         * This takes a ready-made string. Nothing here checks that it has the three-part
         * comma-joined form that the constructors build.
         */
        public void setCoordinates(String coordinates) {
            this.coordinates = coordinates;
        }

        public int getName() {
            return name;
        }

        public void setName(int name) {
            this.name = name;
        }

        /**
         * The accessor name differs from the field actions. The XML element is named after the
         * field.
         */
        public actionsBean getActionsbean() {
            return actions;
        }

        public void setActionsbean(actionsBean actionsbean) {
            this.actions = actionsbean;
        }

        public commonBean getCommon() {
            return common;
        }

        public void setCommon(commonBean common) {
            this.common = common;
        }
    }

    /**
     * 动作子节点为一个列表
     */
    public static class actionsBean {
        /**
         * Each list entry is written as a subAction element directly inside actions, with no
         * wrapper element.
         */
        @XStreamImplicit(itemFieldName="subAction")
        private List<subActionBean> subAction;

        public actionsBean()
        {
            // The list starts empty, so getActionCount returns 0 for a fresh actionsBean through
            // its size branch rather than its null branch.
            subAction = new ArrayList<subActionBean>();
        }

        public List<subActionBean> getSubAction() {
            return subAction;
        }

        public void setSubAction(List<subActionBean> subAction) {
            this.subAction = subAction;
        }
    }

    /**
     * 动作的属性节点
     */
    public static class subActionBean {

        /**
         * The enum's string is copied into name, so a null pointAction throws NullPointerException
         * on the field read.
         */
        public subActionBean(EnumPointAction pointAction,String param)
        {
            this.name = pointAction.pointActionName;
            this.pram = param;
        }

        // 默认动作为拍照
        public subActionBean()
        {
            this.name = EnumPointAction.TakePhoto.pointActionName;
            this.pram = "1";
        }

        /**
         * name is public as well as having accessors, so callers can change it without going
         * through setName.
         */
        public String name;

        private String pram;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPram() {
            return pram;
        }

        public void setPram(String pram) {
            this.pram = pram;
        }
    }

    /**
     * Per-point values are attached to one placemark through its common field, apart from the
     * shared values in commonValueBean. All three ints default to 0 until set.
     */
    public static class commonBean
    {
        private int uiHeight;
        private int uiSpeed;
        private int uiGimbalAngle;

        public int getUiHeight() {
            return uiHeight;
        }

        public void setUiHeight(int uiHeight) {
            this.uiHeight = uiHeight;
        }

        public int getUiSpeed() {
            return uiSpeed;
        }

        public void setUiSpeed(int uiSpeed) {
            this.uiSpeed = uiSpeed;
        }

        public int getUiGimbalAngle() {
            return uiGimbalAngle;
        }

        public void setUiGimbalAngle(int uiGimbalAngle) {
            this.uiGimbalAngle = uiGimbalAngle;
        }
    }
}
