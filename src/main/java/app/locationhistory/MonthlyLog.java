/*
 * Holds one month's aggregated record for a user. It keeps time split into home, work and other,
 * plus distance, point and day counts, the month's start and end, and home and work coordinates
 * with their addresses. Four constructors all funnel into the 16-argument one, which sets every
 * final field. The 17-argument one then sets id, and the two copy constructors rebuild a log from
 * getters while swapping in a new id or validity flag.
 */
package app.locationhistory;

/**
 * Every field is fixed at construction. Changing id or validity means building a new
 * instance with a copy constructor.
 */
public class MonthlyLog extends Entity {

    /**
     * workTime, otherTime and homeTime are stored as given; nothing here relates them to each
     * other or to the month bounds.
     */
    private final long workTime;
    private final float distance;
    private final long otherTime;
    private final boolean valid;
    private final String userId;
    private final long startMonth;
    /**
     * Defaults to -1 when the 16-argument constructor is used. The id is not final, so the
     * 17-argument constructor can overwrite it after delegating.
     */
    private int id = -1;
    private final String workAddress;
    private final double workLatitude;
    private final double workLongitude;
    private final double homeLatitude;
    private final double homeLongitude;
    /**
     * dayCount and locationPoints are plain counts that both copy constructors carry over
     * unchanged.
     */
    private final int dayCount;
    private final long homeTime;
    private final long endMonth;
    private final int locationPoints;
    private final String homeAddress;

    /**
     * Same as the 16-argument form with id moved to the front. Delegation assigns every other
     * field first, then id replaces the -1 default.
     */
    public MonthlyLog(int id,
                      long homeTime,
                      long workTime,
                      long otherTime,
                      float distance,
                      boolean valid,
                      String userId,
                      int locationPoints,
                      long startMonth,
                      long endMonth,
                      double homeLatitude,
                      double homeLongitude,
                      double workLatitude,
                      double workLongitude,
                      String homeAddress,
                      String workAddress,
                      int dayCount) {

        // Delegation must be the first statement, so id can only be assigned after all sixteen
        // other fields are set.
        this(homeTime, workTime, otherTime, distance, valid, userId,
            locationPoints, startMonth, endMonth, homeLatitude, homeLongitude, workLatitude, workLongitude,
            homeAddress, workAddress, dayCount);

        // For example, new MonthlyLog(5, ...) first leaves id at -1 through delegation, and then
        // this line makes it 5.
        this.id = id;
    }

    /**
     * Leaves id at its -1 default.
     */
    public MonthlyLog(long homeTime,
                      long workTime,
                      long otherTime,
                      float distance,
                      boolean valid,
                      String userId,
                      int locationPoints,
                      long startMonth,
                      long endMonth,
                      double homeLatitude,
                      double homeLongitude,
                      double workLatitude,
                      double workLongitude,
                      String homeAddress,
                      String workAddress,
                      int dayCount) {

        // Fields are assigned by name, not by their position in the field list. Adjacent longs and
        // doubles, such as homeLatitude and homeLongitude, still compile if a caller swaps them,
        // so the parameter order is the only guard.
        this.homeTime = homeTime;
        this.workTime = workTime;
        this.otherTime = otherTime;
        this.distance = distance;
        this.valid = valid;
        this.userId = userId;
        this.locationPoints = locationPoints;
        this.startMonth = startMonth;
        this.endMonth = endMonth;
        this.homeLatitude = homeLatitude;
        this.homeLongitude = homeLongitude;
        this.workLatitude = workLatitude;
        this.workLongitude = workLongitude;
        this.homeAddress = homeAddress;
        this.workAddress = workAddress;
        this.dayCount = dayCount;
    }

    /**
     * Copies every field of monthlyLog but replaces its id. Validity is kept.
     */
    public MonthlyLog(MonthlyLog monthlyLog, int id) {

        // Arguments follow the 17-argument order with the new id first; the source's getId is
        // never read, so its old id is dropped.
        this(id,

            monthlyLog.getHomeTime(),
            monthlyLog.getWorkTime(),
            monthlyLog.getOtherTime(),
            monthlyLog.getDistance(),
            monthlyLog.isValid(),
            monthlyLog.getUserId(),
            monthlyLog.getLocationPoints(),
            monthlyLog.getStartMonth(),
            monthlyLog.getEndMonth(),
            monthlyLog.getHomeLatitude(),
            monthlyLog.getHomeLongitude(),
            monthlyLog.getWorkLatitude(),

            monthlyLog.getWorkLongitude(),
            monthlyLog.getHomeAddress(),
            monthlyLog.getWorkAddress(),
            monthlyLog.getDayCount()
        );
    }

    /**
     * Copies every field of monthlyLog, including its current id, but replaces validity. It
     * must pass id explicitly, or the copy would fall back to -1.
     */
    public MonthlyLog(MonthlyLog monthlyLog, boolean valid) {

        // Because valid comes from the parameter and id from the source, a source built by the
        // 16-argument constructor yields a copy that still has id -1.
        this(monthlyLog.getId(),

            monthlyLog.getHomeTime(),
            monthlyLog.getWorkTime(),
            monthlyLog.getOtherTime(),
            monthlyLog.getDistance(),
            valid,
            monthlyLog.getUserId(),
            monthlyLog.getLocationPoints(),
            monthlyLog.getStartMonth(),
            monthlyLog.getEndMonth(),
            monthlyLog.getHomeLatitude(),
            monthlyLog.getHomeLongitude(),
            monthlyLog.getWorkLatitude(),

            monthlyLog.getWorkLongitude(),
            monthlyLog.getHomeAddress(),
            monthlyLog.getWorkAddress(),
            monthlyLog.getDayCount()
        );
    }

    public int getDayCount() {
        return dayCount;
    }

    public float getDistance() {
        return distance;
    }

    public long getEndMonth() {
        return endMonth;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public double getHomeLatitude() {
        return homeLatitude;
    }

    public double getHomeLongitude() {
        return homeLongitude;
    }

    public long getHomeTime() {
        return homeTime;
    }

    /**
     * Returns -1 unless an id came in through the 17-argument or id copy constructor, or was
     * carried over from such a source by the validity copy.
     */
    public int getId() {
        return id;
    }

    public long getOtherTime() {
        return otherTime;
    }

    public int getLocationPoints() {
        return locationPoints;
    }

    public long getStartMonth() {
        return startMonth;
    }

    public String getUserId() {
        return userId;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public double getWorkLatitude() {
        return workLatitude;
    }

    public double getWorkLongitude() {
        return workLongitude;
    }

    public long getWorkTime() {
        return workTime;
    }

    /**
     * Only the validity copy constructor produces an instance whose flag differs from its
     * source's.
     */
    public boolean isValid() {
        return valid;
    }
}
