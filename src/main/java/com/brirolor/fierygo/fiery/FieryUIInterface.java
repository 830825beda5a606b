/*
 * Holds shared string constants and enums for server, job and login state. Most constants are
 * notification names, each followed by the string keys that notification's payload uses. Every key
 * is a plain string, and the same text, such as "ip", appears under several prefixes. The enums
 * give typed values for login results, job states, sort order, job actions and import actions.
 * Declaring or reordering enum constants changes their ordinal() and compareTo results.
 */
package com.brirolor.fierygo.fiery;

public interface FieryUIInterface {

    /**
     * Feature names are matched as exact strings, so the case matters: "Preset" is mixed case,
     * while the other feature name is all upper case.
     */
    String FEATURE_PRESET = "Preset";
    String FEATURE_PRESS_QUEUE_SUPPORT = "PRESS_QUEUE_SUPPORT";

    String CONSUMABLES_NOTIFICATION = "CONSUMABLES_NOTIFICATION";
    String DEVICE_NOTIFICATION = "DEVICE_NOTIFICATION";
    /**
     * The value stored under the status key is expected to be one of the five DeviceXxx status
     * strings below. A status string not listed here matches none of these constants.
     */
    String DEVICE_NOTIFICATION_STATUS_KEY = "status";
    String DEVICE_NOTIFICATION_IP_KEY = "ip";
    String DEVICE_NOTIFICATION_MESSAGEID_KEY = "messageid";
    String DEVICE_NOTIFICATION_MESSAGE_KEY = "message";
    String DEVICE_NOTIFICATION_STATUS_DEVICE_OK = "DeviceOK";
    String DEVICE_NOTIFICATION_STATUS_DEVICE_DOWN = "DeviceDown";
    String DEVICE_NOTIFICATION_STATUS_DEVICE_WARNING = "DeviceWarning";
    String DEVICE_NOTIFICATION_STATUS_DEVICE_ERROR = "DeviceError";
    String DEVICE_NOTIFICATION_STATUS_DEVICE_DISK = "DeviceDisk";

    /**
     * A job notification carries a type (three values), an optional subtype that is declared here
     * only for changed events, and a state (seven values).
     */
    String JOB_NOTIFICATION = "JOB_NOTIFICATION";
    String JOB_NOTIFICATION_IP_KEY = "ip";
    String JOB_NOTIFICATION_TYPE_KEY = "type";
    String JOB_NOTIFICATION_TYPE_NEW = "JOBEventNew";
    String JOB_NOTIFICATION_TYPE_DELETED = "JobEventDeleted";
    String JOB_NOTIFICATION_TYPE_CHANGED = "JobEventChanged";
    String JOB_NOTIFICATION_SUBTYPE_KEY = "subtype";
    String JOB_NOTIFICATION_SUBTYPE_CHANGED_RASTER = "ChangedRaster";
    String JOB_NOTIFICATION_SUBTYPE_CHANGED_ERROR = "ChangedError";
    String JOB_NOTIFICATION_STATE_KEY = "state";
    /**
     * These seven state strings line up by name with the first seven JobState constants.
     * JOB_STATE_ERROR has no state string of its own.
     */
    String JOB_NOTIFICATION_STATE_HELD = "JobStateHeld";
    String JOB_NOTIFICATION_STATE_WAITING_TO_RIP = "JobStateWaitingToRip";
    String JOB_NOTIFICATION_STATE_WAITING_TO_PRINT = "JobStateWaitingToPrint";
    String JOB_NOTIFICATION_STATE_PRINTED = "JobStatePrinted";
    String JOB_NOTIFICATION_STATE_ARCHIVED = "JobStateArchived";
    String JOB_NOTIFICATION_STATE_RIPPING = "JobStateRipping";
    String JOB_NOTIFICATION_STATE_PRINTING = "JobStatePrinting";
    String JOB_NOTIFICATION_TITLE_INDEX_KEY = "titleindex";
    String JOB_NOTIFICATION_TIME_INDEX_KEY = "timeindex";
    String JOB_NOTIFICATION_COUNT_KEY = "count";

    String JOB_RIP_NOTIFICATION = "JOB_RIP_NOTIFICATION";
    String JOB_RIP_NOTIFICATION_IP_KEY = "ip";
    String JOB_RIP_NOTIFICATION_TITLE_KEY = "title";

    String JOB_PRINT_NOTIFICATION = "JOB_PRINT_NOTIFICATION";
    String JOB_PRINT_NOTIFICATION_IP_KEY = "ip";
    String JOB_PRINT_NOTIFICATION_TITLE_KEY = "title";

    String JOB_IMPORT_NOTIFICATION = "JOB_IMPORT_NOTIFICATION";
    String JOB_PROGRESS_RIP_NOTIFICATION = "JOB_PROGRESS_RIP_NOTIFICATION";
    String JOB_PROGRESS_RIP_NOTIFICATION_IP_KEY = "ip";
    String JOB_PROGRESS_RIP_NOTIFICATION_TITLE_KEY = "title";
    String JOB_PROGRESS_RIP_NOTIFICATION_PROGRESS_KEY = "progress";

    /**
     * "current" and "total" are the same texts as the print sheet keys further down. Only the
     * notification name tells pages apart from sheets.
     */
    String JOB_PROGRESS_RIP_NOTIFICATION_CURRENT_PAGE_KEY = "current";
    String JOB_PROGRESS_RIP_NOTIFICATION_TOTAL_PAGES_KEY = "total";

    /**
     * The key contains a space, so any code that builds or reads it must use this exact text.
     */
    String JOB_PROGRESS_RIP_NOTIFICATION_ESTIMATE_TIME_KEY = "estimate time";
    String JOB_PROGRESS_PRINT_NOTIFICATION = "JOB_PROGRESS_PRINT_NOTIFICATION";
    String JOB_PROGRESS_PRINT_NOTIFICATION_IP_KEY = "ip";
    String JOB_PROGRESS_PRINT_NOTIFICATION_TITLE_KEY = "title";
    String JOB_PROGRESS_PRINT_NOTIFICATION_PROGRESS_KEY = "progress";

    String JOB_PROGRESS_PRINT_NOTIFICATION_TOTAL_COPIES_KEY = "total copies";
    String JOB_PROGRESS_PRINT_NOTIFICATION_CURRENT_COPY_KEY = "current copy";
    String JOB_PROGRESS_PRINT_NOTIFICATION_TOTAL_SHEETS_KEY = "total";
    String JOB_PROGRESS_PRINT_NOTIFICATION_CURRENT_SHEET_KEY = "current";

    String JOB_PROGRESS_PRINT_NOTIFICATION_ESTIMATE_TIME_KEY = "estimate time";
    String PRESETS_NOTIFICATION = "PRESETS_NOTIFICATION";
    String VIRTUAL_PRINTER_NOTIFICATION = "VIRTUAL_PRINTER_NOTIFICATION";

    String NO_NEXT_SERVERINFO_NOTIFICATION = "NO_NEXT_SERVERINFO_NOTIFICATION";
    String NO_NEXT_SERVERINFO_NOTIFICATION_IP_DEVICE_NAME = "devicename";
    String NO_NEXT_SERVERINFO_NOTIFICATION_VERSION = "version";
    String NO_NEXT_SERVERINFO_NOTIFICATION_IP_KEY = "ip";
    String NO_NEXT_SERVERINFO_NOTIFICATION_LOGIN_ERROR_STATUS = "loginErrorStatus";

    /**
     * Holds one success value and six distinct failure outcomes.
     */
    enum LoginErrorStatus {
        LOGIN_SUCCESS,
        LOGIN_FAIL,
        LOGIN_NO_NEXT_FIERY,
        LOGIN_INVALID_NEXT_FIERY,
        LOGIN_INVALID_IP,
        LOGIN_ALREADY_CONNECTED,
        FIERY_NOT_SUPPORTED
    }

    /**
     * Has eight constants: the seven that match the state strings above, plus ERROR.
     */
    enum JobState {
        JOB_STATE_HELD,
        JOB_STATE_WAITING_TO_RIP,
        JOB_STATE_WAITING_TO_PRINT,
        JOB_STATE_PRINTED,
        JOB_STATE_ARCHIVED,
        JOB_STATE_RIPPING,
        JOB_STATE_PRINTING,
        JOB_STATE_ERROR
    }

    enum JobSort {
        JOB_SORT_TIME,
        JOB_SORT_TITLE
    }

    /**
     * Holds ten job operations. The _NEXT and _HOLD variants are separate constants, not flags on
     * a base action.
     */
    enum JobAction {
        JOB_ACTION_HOLD,
        JOB_ACTION_RIP,
        JOB_ACTION_RIP_NEXT,
        JOB_ACTION_PRINT,
        JOB_ACTION_PRINT_NEXT,
        JOB_ACTION_PRINT_HOLD,
        JOB_ACTION_DELETE,
        JOB_ACTION_DUPLICATE,
        JOB_ACTION_CANCEL,
        JOB_ACTION_ARCHIVE
    }

    /**
     * Holds five ways to handle a job at import time. These are kept apart from JobAction even
     * though some names overlap.
     */
    enum JobImportAction {
        JOB_IMPORT_HOLD,
        JOB_IMPORT_PROCESS_HOLD,
        JOB_IMPORT_PRINT,
        JOB_IMPORT_PRINT_HOLD,
        JOB_IMPORT_DIRECT
    }
}
