/*
 * Holds attribute identifiers for configuring a map view, together with the position of each
 * identifier inside the MapAttrs array.
 */
package map.wrapper;

public abstract class MapViewAttributes {
    /**
     * Each MapAttrs_ constant is an index into MapAttrs, so MapAttrs[MapAttrs_cameraZoom] reads
     * element 7, the eighth entry; the constants run 0 to 23, matching the array's 24 entries.
     */
    public static int MapAttrs_ambientEnabled = 0;
    public static int MapAttrs_cameraBearing = 1;
    public static int MapAttrs_cameraMaxZoomPreference = 2;
    public static int MapAttrs_cameraMinZoomPreference = 3;
    public static int MapAttrs_cameraTargetLat = 4;
    public static int MapAttrs_cameraTargetLng = 5;
    public static int MapAttrs_cameraTilt = 6;
    public static int MapAttrs_cameraZoom = 7;
    public static int MapAttrs_latLngBoundsNorthEastLatitude = 8;
    public static int MapAttrs_latLngBoundsNorthEastLongitude = 9;
    public static int MapAttrs_latLngBoundsSouthWestLatitude = 10;
    public static int MapAttrs_latLngBoundsSouthWestLongitude = 11;
    public static int MapAttrs_liteMode = 12;
    public static int MapAttrs_mapType = 13;
    public static int MapAttrs_uiCompass = 14;
    public static int MapAttrs_uiMapToolbar = 15;
    public static int MapAttrs_uiRotateGestures = 16;
    public static int MapAttrs_uiScrollGestures = 17;
    public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
    public static int MapAttrs_uiTiltGestures = 19;
    public static int MapAttrs_uiZoomControls = 20;
    public static int MapAttrs_uiZoomGestures = 21;
    public static int MapAttrs_useViewLifecycle = 22;
    public static int MapAttrs_zOrderOnTop = 23;

    /**
     * Order matters here: reordering, inserting or removing an entry shifts positions and breaks
     * every index constant above unless they are renumbered to match.
     */
    public static int[] MapAttrs = new int[] {2130968622, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690,
            2130968691, 2130968692, 2130968978, 2130968979, 2130968980, 2130968981, 2130969073, 2130969076,
            2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363,
            2130969366, 2130969391};
}
