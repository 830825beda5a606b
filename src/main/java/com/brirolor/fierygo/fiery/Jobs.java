/*
 * Keeps a local copy of one print server's job list. From it the class derives the per-state
 * sorted rows, attribute maps and progress figures that the screens read. requestJobsAsync fetches
 * every job with the keys from getJobAttributes; didReceivejobs stores each job in mJobsDB, files
 * its id under a JobState in a time-ordered and a title-ordered list, sorts them and marks the
 * store ready. Pushed events reach updateJobMessage and updateJobProgressMessage, which edit the
 * same store, lists and ripping and printing trackers, then broadcast local intents carrying row
 * indexes or progress maps. didReceivejobs, updateJobMessage, localizeResponse and clear run under
 * mLock, and new or deleted events that arrive before the first listing are recorded so the
 * listing can reconcile them.
 */
package com.brirolor.fierygo.fiery;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobAction;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobSort;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobState;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves the server at mIp. It is registered with mServer as its localizer, so
 * localizeResponse receives key lists from it, and URL results come back through urlResponse and
 * urlUIResponse with the token given to each request.
 */
public class Jobs implements LocalizerInterface, URLInterface {
  
  /**
   * Tokens tag each asynchronous GET so responses can be routed: JOBS results are parsed by
   * didReceivejobs, PREVIEW results are saved as an image file and reported to mUIInterface.
   */
  private static final String URL_TOKEN_JOBS              = "JOBS";
  private static final String URL_TOKEN_PREVIEW           = "PREVIEW";

  /**
   * Keys of a pushed job event: "type" selects the branch in updateJobMessage and "attributes"
   * holds the new values, which only the new and changed branches read.
   */
  private static final String FIERY_EVENT_JOB_TYPE_KEY          = "type";
  private static final String FIERY_EVENT_JOB_ATTRIBUTES_KEY    = "attributes";

  /**
   * Filled on the first getJobAttributes call and shared by every instance. It is both the key
   * list sent with the listing request and the filter that decides which event attributes get
   * stored.
   */
  private static List<String>   mJobAttribtues = new ArrayList<>(36);

  /**
   * Event types compared in updateJobMessage; an event with any other type is read for its id and
   * otherwise ignored.
   */
  private static final String   FIERY_EVENT_JOB_TYPE_NEW =      "new";
  private static final String   FIERY_EVENT_JOB_TYPE_CHANGED =  "changed";
  private static final String   FIERY_EVENT_JOB_TYPE_DELETED =  "deleted";
  private static final String   FIERY_EVENT_JOB_TYPE_RIP_PROGRESS = "rip progress";
  private static final String   FIERY_EVENT_JOB_TYPE_PAGE_PRINTED = "page printed";

  /**
   * Attribute names exactly as they appear in job JSON objects, spaces and question marks
   * included; the request URL encodes them, while the stored objects use them raw.
   */
  private static final String   FIERY_JOBATTR_ID_KEY                            = "id";
  private static final String   FIERY_JOBATTR_TITLE_KEY                         = "title";
  private static final String   FIERY_JOBATTR_STATUS_KEY                        = "status";
  private static final String   FIERY_JOBATTR_NUMPAGES_KEY                      = "num pages";
  private static final String   FIERY_JOBATTR_MOST_RECENT_PAGE_PRINTED_KEY      = "most recent page printed";
  private static final String   FIERY_JOBATTR_TOTAL_PAGES_PRINTED_KEY           = "total pages printed";
  private static final String   FIERY_JOBATTR_NUMCOPIES_KEY                     = "num copies";
  private static final String   FIERY_JOBATTR_CURRENT_PAGE_COPIES_PRINTED_KEY   = "current page copies printed";
  private static final String   FIERY_JOBATTR_TIME_KEY                          = "time";
  private static final String   FIERY_JOBATTR_TIMESTAMP_DONE_PRINTING_KEY       = "timestamp done printing";
  private static final String   FIERY_JOBATTR_QUEUE_INDEX_KEY                   = "queue index";
  private static final String   FIERY_JOBATTR_PDL_KEY                           = "pdl";
  private static final String   FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY            = "has been canceled?";
  private static final String   FIERY_JOBATTR_IS_RIPPING_KEY                    = "is ripping?";
  private static final String   FIERY_JOBATTR_IS_PRINTING_KEY                   = "is printing?";
  private static final String   FIERY_JOBATTR_ERROR_KEY                         = "error";
  private static final String   FIERY_JOBATTR_PRESET_NAME_KEY                   = "PresetName";
  private static final String   FIERY_JOBATTR_PRESET_TIMESTAMP_MODIFIED_KEY     = "PresetTimestampModified";
  private static final String   FIERY_JOBATTR_HAS_DISK_RASTER_KEY               = "has disk raster?";
  private static final String   FIERY_JOBATTR_EF_PAGE_RANGE_KEY                 = "EFPageRange";
  private static final String   FIERY_JOBATTR_EF_PRINT_SIZE_KEY                 = "EFPrintSize";
  private static final String   FIERY_JOBATTR_CUSTOM_PRINT_SIZE_KEY             = "CustomPrintSize";
  private static final String   FIERY_JOBATTR_PAGE_SIZE_KEY                     = "PageSize";
  private static final String   FIERY_JOBATTR_CUSTOM_PAGE_SIZE_KEY              = "CustomPageSize";
  private static final String   FIERY_JOBATTR_MEDIA_SIZE_KEY                    = "media size";
  private static final String   FIERY_JOBATTR_EF_MEDIA_TYPE_KEY                 = "EFMediaType";
  private static final String   FIERY_JOBATTR_EF_MEDIA_WEIGHT_KEY               = "EFMediaWeight";
  private static final String   FIERY_JOBATTR_EF_PCMID_KEY                      = "EFPCMID";
  private static final String   FIERY_JOBATTR_EF_PCNAME_KEY                     = "EFPCName";
  private static final String   FIERY_JOBATTR_CSIATOM_ERRORFLAGS_KEY            = "csiatom\\errorflags";
  private static final String   FIERY_JOBATTR_CSIATOM_ERRORFLAGS_SUBERROR_KEY   = "csiatom\\errorflags\\suberror";
  private static final String   FIERY_JOBATTR_USERNAME_KEY                      = "username";
  private static final String   FIERY_JOBATTR_RECORD_COUNT_KEY                  = "record count";
  private static final String   FIERY_JOBATTR_RECORD_RIPPING_KEY                = "record ripping";
  private static final String   FIERY_JOBATTR_EF_CREATEMASTER_KEY               = "EFCreateMaster";

  /**
   * Status values that getJobState turns into a JobState; "spooling" and any unlisted value map to
   * JOB_STATE_ERROR, so such jobs stay in mJobsDB but get no list row.
   */
  private static final String   FIERY_JOBATTR_STATUS_SPOOLING               = "spooling";
  private static final String   FIERY_JOBATTR_STATUS_DONE_SPOOLING          = "done spooling";
  private static final String   FIERY_JOBATTR_STATUS_WAITING_TO_RIP         = "waiting to rip";
  private static final String   FIERY_JOBATTR_STATUS_DONE_RIPPING           = "done ripping";
  private static final String   FIERY_JOBATTR_STATUS_RIPPING                = "ripping";
  private static final String   FIERY_JOBATTR_STATUS_WAITING_TO_PRINT       = "waiting to print";
  private static final String   FIERY_JOBATTR_STATUS_PRINTING_SUSPENDED     = "printing suspended";
  private static final String   FIERY_JOBATTR_STATUS_PRINTING               = "printing";
  private static final String   FIERY_JOBATTR_STATUS_DONE_PRINTING          = "done printing";
  private static final String   FIERY_JOBATTR_STATUS_ARCHIVED               = "archived";

  private static final String   FIERY_JOBATTR_SIZE_KEY                  = "size";

  private String mIp;
  private Server mServer;
  /**
   * Maps each job id to its JSON object, which holds only requested attributes.
   */
  private JSONObject mJobsDB = null;
  /**
   * False until the first listing has been filed and sorted. While false, adds skip sorting and
   * report no row index, job notifications are not posted, and new or deleted events are recorded
   * for checkJobsBeforeRequest.
   */
  private boolean mJobsDBReady = false;

  /**
   * Each JobState owns one list in each map, created up front, so get(state) returns a list for
   * every state. Both hold the listed job ids, one ordered by the time key from getTimeAndTitle,
   * the other by title; row indexes sent to listeners refer to these lists.
   */
  private HashMap<JobState, List<TimeSortJob>> mTimeSortJobs;
  private HashMap<JobState, List<TitleSortJob>> mTitleSortJobs;

  private String mServerToken;

  /**
   * Single-entry cache for getPagesInRange: the id last asked for and its page count. Asking for
   * another id recomputes and replaces both.
   */
  private String mPagesInPageRangeJobId = null;
  private int mPagesInPageRange = 0;
  /**
   * Serialises didReceivejobs, updateJobMessage, localizeResponse and clear; the synchronized
   * blocks guard single collections for readers called outside the lock.
   */
  private final ReentrantLock mLock = new ReentrantLock();

  /**
   * Id of the one job treated as ripping, or null. It is set by the listing, by a rip progress
   * event or by an "is ripping?" change, and read by the ripping getters, getCount and getTitles.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String mJobRippingId = null;
  /**
   * Ids with status printing, in the order first seen. With two or more, one is marked in
   * mJobPausePrintingId and another is the one getPrintingId reports.
   */
  private List<String> mJobPrintingIds;
  /**
   * Set by setPausePrintingJobId only while it is null; cleared when the printing list drops to
   * one id, or by clear.
   */
  private String mJobPausePrintingId = null;

  /**
   * Latest progress maps merged by postJobProgressPrintNotification and
   * postJobProgressRipNotification. A map without "title" sets the field back to null, as does
   * clear, so the getters can return null.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private HashMap<String,String> mPrintProgress;
  @SuppressWarnings("FieldCanBeLocal")
  private HashMap<String,String> mRipProgress;

  /**
   * Remembers which job asked for a key and context that the server could not localize yet, so
   * localizeResponse can post a change for that job's rows once the text arrives.
   */
  public class JobLocalizeKey {
    public JobLocalizeKey(String jobId, String key, String context) {
      mJobId = jobId;
      mKey = key;
      mContext = context;
    }

    private String        mJobId;
    private String        mKey;
    private String        mContext;
  }

  /**
   * Pending localization requests, guarded by synchronizing on the list; entries are removed only
   * when a response names both their key and context.
   */
  private ArrayList<JobLocalizeKey> mLocaliseKeys;

  private FieryJobsUIInterface  mUIInterface;

  /**
   * Ids from new and deleted events received before the first listing; checkJobsBeforeRequest
   * consults them while filing the listing, and clear empties them.
   */
  private List<String> mJobsAddBeforeRequest;
  private List<String> mjobsDeleteBeforeRequest;

  /**
   * Registers this object as mServer's localizer and creates every per-state list with capacity
   * 100; no request is made until init supplies the token.
   */
  public Jobs(String ip, Server server, FieryJobsUIInterface uiInterface) {
    mIp = ip;
    mServer = server;
    mUIInterface = uiInterface;
    mJobsDB = new JSONObject();
    initJobsDictWithCapacity(100);
    mLocaliseKeys = new ArrayList<>();
    mServer.setLocalizerInterface(this);
    mJobsAddBeforeRequest = new ArrayList<>();
    mjobsDeleteBeforeRequest = new ArrayList<>();
    mJobPrintingIds = new ArrayList<>();
    mPrintProgress = null;
    mRipProgress = null;
  }

  /**
   * The token must be stored before the request, since every request passes mServerToken.
   */
  public void init(String serverToken) {
    mServerToken = serverToken;
    requestJobsAsync();
  }

  /**
   * Returns the object to its state before the first listing, under mLock so no event or listing
   * interleaves. Per-state lists are emptied, not removed, so later lookups by state still find a
   * list, and a later listing marks the store ready again. Any exception is swallowed.
   */
  public void clear() {
    mLock.lock();
    try {
      synchronized(mJobsDB) {
        mJobsDB = null;
        mJobsDB = new JSONObject();
        mJobsDBReady = false;
      }

      // The trackers and pending-event lists are emptied as well; the queued localization requests
      // are kept.
      for (int index = 0; index < JobState.values().length; index++) {
        synchronized (mTimeSortJobs) {
          mTimeSortJobs.get(JobState.values()[index]).clear();
        }
        synchronized (mTitleSortJobs) {
          mTitleSortJobs.get(JobState.values()[index]).clear();
        }
      }

      synchronized (mJobsAddBeforeRequest) {
        mJobsAddBeforeRequest.clear();
      }
      synchronized (mjobsDeleteBeforeRequest) {
        mjobsDeleteBeforeRequest.clear();
      }
      synchronized (mJobPrintingIds) {
        mJobPrintingIds.clear();
      }
      mJobRippingId = null;
      mJobPausePrintingId = null;

      if (mPrintProgress != null) {
        synchronized(mPrintProgress) {
          mPrintProgress = null;
        }
      }
      if (mRipProgress != null) {
        synchronized(mRipProgress) {
          mRipProgress = null;
        }
      }
    }
    catch (Exception e) {
    }
    finally {
      mLock.unlock();
    }
  }

  /**
   * Builds one GET with a key[] parameter per requested attribute, each form-encoded, and returns
   * true at once; the job array arrives in urlResponse under the JOBS token. Example: keys id,
   * title and num pages give "?key[]=id&key[]=title&key[]=num+pages".
   */
  private boolean requestJobsAsync() {
    String url = String.format(Locale.ENGLISH, "https://%s/live/api/v1/jobs", mIp);
    url = url.concat("?key[]=");

    List<String> attributes = getJobAttributes();
    
    try {
      int attributeCount = attributes.size();
      // Stops one short so the last key is appended without a trailing "&key[]="; getJobAttributes
      // always returns a non-empty list, so the last index exists.
      for (int i = 0; i < attributeCount - 1; i++) {
        String attribute = attributes.get(i);

        url = url.concat(URLEncoder.encode(attribute, "utf-8"));
        url = url.concat("&key[]=");
      }

      String lastAttribute = attributes.get(attributeCount-1);
      url = url.concat(URLEncoder.encode(lastAttribute, "utf-8"));
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    URLConnectionTask.getAsync(url, URL_TOKEN_JOBS, mServerToken, this, null);

    return true;
  }

  /**
   * Turns a row index of the state's list, in the chosen order, into a job id; an index at or
   * beyond the list size gives null.
   */
  public String getIdAtIndex(int index, JobState jobState, JobSort jobSort) {
    String itemId = null;

    if (jobSort == JobSort.JOB_SORT_TIME) {
      synchronized (mTimeSortJobs) {
        List<TimeSortJob> jobList = mTimeSortJobs.get(jobState);
        if (jobList != null && index < jobList.size()) {
          itemId = jobList.get(index).jobId();
        }
      }
    }
    else {
      synchronized (mTitleSortJobs) {
        List<TitleSortJob> jobList = mTitleSortJobs.get(jobState);
        if (jobList != null && index < jobList.size()) {
          itemId = jobList.get(index).jobId();
        }
      }
    }

    return itemId;
  }

  public String getPausePrintingId() {
    return mJobPausePrintingId;
  }

  /**
   * Reports the job that is actually printing when the paused one comes first. Example: ids [A, B]
   * with A paused give B, and with B paused give A; a single id is returned as is, and an empty
   * list gives null.
   */
  public String getPrintingId() {
    String printingId = null;

    synchronized (mJobPrintingIds) {
      if (mJobPrintingIds.size() > 1) {
        String firstId = mJobPrintingIds.get(0);
        if (firstId.equals(mJobPausePrintingId)) {
          printingId = mJobPrintingIds.get(1);
        }
        else {
          printingId = mJobPrintingIds.get(0);
        }
      }
      else if (mJobPrintingIds.size() == 1) {
        printingId = mJobPrintingIds.get(0);
      }
    }

    return printingId;
  }

  public HashMap<String,String> getPrintProgress() {
    return mPrintProgress;
  }

  /**
   * Counts every id in mJobPrintingIds, the paused one included.
   */
  public boolean isPrinting() {
    return mJobPrintingIds.size() > 0;
  }

  public String getRippingId() {
    return mJobRippingId;
  }

  public HashMap<String,String> getRipProgress() {
    return mRipProgress;
  }

  public boolean isRipping() {
    return mJobRippingId != null;
  }

  /**
   * Builds the display map for the job details, turning missing values into localized "unknown" or
   * "default" text. Returns null for an unknown id. A JSONException part way returns the entries
   * gathered so far, so a job without "status" yields only its title.
   */
  public HashMap<String, String> getAttributes(String jobId) {
    synchronized (mJobsDB) {
      if (!mJobsDB.has(jobId)) {
        return null;
      }

      HashMap<String, String> attributes = new HashMap<>();

      try {
        JSONObject job = (JSONObject) mJobsDB.get(jobId);
        String value = null;

        attributes.put("title", job.has("title") ? job.getString("title") : AppContext.getLocalizedString(R.string.unknown));

        String timeString = null;
        // Finished jobs are dated by their done-printing timestamp, all others by "time".
        if (job.getString("status").equals(FIERY_JOBATTR_STATUS_DONE_PRINTING)) {
          timeString = job.has(FIERY_JOBATTR_TIMESTAMP_DONE_PRINTING_KEY) ? job.getString(FIERY_JOBATTR_TIMESTAMP_DONE_PRINTING_KEY)  : null;
        }
        else {
          timeString = job.has(FIERY_JOBATTR_TIME_KEY) ? job.getString(FIERY_JOBATTR_TIME_KEY) : null;
        }

        if (timeString != null) {
          Long timestamp = 0L;
          // Values hold seconds, optionally followed by ":" and a part that is divided by 1000 and
          // added to the milliseconds. Example: "5:250000" gives 5*1000 + 250 = 5250 and "5" gives
          // 5000, which DateFormat.format reads as epoch milliseconds.
          if (timeString.contains(":")) {
            String[] split = timeString.split("\\:");
            timestamp = Long.parseLong(split[0]) * 1000 + Integer.parseInt(split[1])/1000;
          }
          else {
            timestamp = Long.parseLong(timeString) * 1000;
          }
          value = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(timestamp);
        }

        attributes.put("date", value == null ? AppContext.getLocalizedString(R.string.unknown) : value);

        // found: a size has been picked; localize: the picked size is a key that still needs localizing
        boolean found = false;
        boolean localize = true;
        String pageSize = null;

        // Size priority: EFPrintSize unless it is "SameAsPageSize", then PageSize, then media
        // size. A custom size whose dimensions parse is shown as formatted text; any other pick is
        // a key that is localized below.
        if (job.has(FIERY_JOBATTR_EF_PRINT_SIZE_KEY)) {
          pageSize = job.getString(FIERY_JOBATTR_EF_PRINT_SIZE_KEY);
          if (!pageSize.equals("SameAsPageSize")) {
            String customSize = null;
            if (pageSize.toLowerCase(Locale.ENGLISH).contains("custom") && job.has(FIERY_JOBATTR_CUSTOM_PRINT_SIZE_KEY)) {
              customSize = getCustomPageSize(job.getString(FIERY_JOBATTR_CUSTOM_PRINT_SIZE_KEY));
            }
            if (customSize != null) {
              pageSize = customSize;
              found = true;
              localize = false;
            }
            else {
              // When a custom print size has no usable dimensions, the raw print size key is kept
              // and still localized.
              pageSize = job.getString(FIERY_JOBATTR_EF_PRINT_SIZE_KEY);
              found = true;
            }
          }
        }
        // A custom PageSize without usable CustomPageSize leaves found false, so media size
        // replaces it when present; otherwise the custom key itself is localized.
        if (!found && job.has(FIERY_JOBATTR_PAGE_SIZE_KEY)) {
          pageSize = job.getString(FIERY_JOBATTR_PAGE_SIZE_KEY);
          if (pageSize.toLowerCase(Locale.ENGLISH).contains("custom")) {
            if (job.has(FIERY_JOBATTR_CUSTOM_PAGE_SIZE_KEY)) {
              value = getCustomPageSize(job.getString(FIERY_JOBATTR_CUSTOM_PAGE_SIZE_KEY));
              if (value != null) {
                pageSize = value;
                found = true;
                localize = false;
              }
            }
          }
          else {
            found = true;
          }
        }
        if (!found && job.has(FIERY_JOBATTR_MEDIA_SIZE_KEY)) {
          pageSize = job.getString(FIERY_JOBATTR_MEDIA_SIZE_KEY);
        }
        value = pageSize;

        if (value != null) {
          if (localize) {
            // When the server has no text for the key yet, the job is queued in mLocaliseKeys, so
            // a later change notification makes the screen read this map again.
            value = getLocalizeKey(value, "PageSize", jobId);
          }
        }
        else {
          // With no size attribute at all, the server's default PageSize is used; null there
          // becomes the localized default text.
          value = mServer.getDefaultMediaValue("PageSize");
        }

        attributes.put("page size", value == null ? AppContext.getLocalizedString(R.string.default_value) : value);

        value = job.has(FIERY_JOBATTR_NUMPAGES_KEY) ? job.getString(FIERY_JOBATTR_NUMPAGES_KEY) : null;
        if (value != null) {
          // The server sends "-1" for an unknown page count.
          value = (value.equalsIgnoreCase("-1")) == true ? AppContext.getLocalizedString(R.string.unknown) : value;
        }

        attributes.put("num pages", value == null ? AppContext.getLocalizedString(R.string.unknown) : value);

        value = job.has(FIERY_JOBATTR_NUMCOPIES_KEY) ? job.getString(FIERY_JOBATTR_NUMCOPIES_KEY) : null;
        attributes.put("num copies", value == null ? AppContext.getLocalizedString(R.string.unknown) : value);

        value = job.has(FIERY_JOBATTR_PRESET_NAME_KEY) ? job.getString(FIERY_JOBATTR_PRESET_NAME_KEY) : null;
        if (value != null) {
          attributes.put("preset name", value);
        }

        // A preview is available only when the job has a disk raster
        value = job.has(FIERY_JOBATTR_HAS_DISK_RASTER_KEY) ? job.getString(FIERY_JOBATTR_HAS_DISK_RASTER_KEY) : null;
        value = (value != null && value.equals("yes")) ? "yes" : "no";
        attributes.put("preview", value);

        {
          // getErrors gives the two yes-or-no flags for "error" and "jdf error", and a third entry
          // with the message only when one was found.
          List<String> errors = getErrors(jobId, job);
          attributes.put("error", errors.get(0));
          attributes.put("jdf error", errors.get(1));
          if (errors.size() > 2) {
            attributes.put("error message", errors.get(2));
          }
        }

        // Job is canceled only when has been canceled? == yes AND status == done printing
        value = job.has(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY) ? job.getString(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY) : null;
        String status = job.getString(FIERY_JOBATTR_STATUS_KEY);
        value = (value != null && value.equals("yes") && status.equals(FIERY_JOBATTR_STATUS_DONE_PRINTING)) ? "yes" : "no";
        attributes.put("canceled", value);

        // "printing suspended" is listed under waiting to print by getJobState; this flag lets the
        // details tell it apart.
        value = (status != null && status.equals(FIERY_JOBATTR_STATUS_PRINTING_SUSPENDED)) ? "yes" : "no";
        attributes.put("suspended", value);

        // Media type is localized like page size; a job without one shows the server default.
        if (job.has(FIERY_JOBATTR_EF_MEDIA_TYPE_KEY)) {
          value = getLocalizeKey(job.getString(FIERY_JOBATTR_EF_MEDIA_TYPE_KEY), FIERY_JOBATTR_EF_MEDIA_TYPE_KEY, jobId);
        }
        else {
          value = mServer.getDefaultMediaValue(FIERY_JOBATTR_EF_MEDIA_TYPE_KEY);
        }
        attributes.put("media type", value == null ? AppContext.getLocalizedString(R.string.default_value) : value);

        if (job.has(FIERY_JOBATTR_EF_MEDIA_WEIGHT_KEY)) {
          Object weight = job.get(FIERY_JOBATTR_EF_MEDIA_WEIGHT_KEY);
          // Integer weights become decimal text before lookup; string weights are used as they
          // are.
          value = weight instanceof Integer ? String.format("%d", weight) : (String) weight;
          value = getLocalizeKey(value, FIERY_JOBATTR_EF_MEDIA_WEIGHT_KEY, jobId);
        }
        else {
          value = mServer.getDefaultMediaValue(FIERY_JOBATTR_EF_MEDIA_WEIGHT_KEY);
        }
        // Unlike the other fields, media weight is left out of the map when neither the job nor
        // the server default gives a value.
        if (value != null) {
          attributes.put("media weight", value);
        }

        // The paper catalog name is shown only when both the name and the catalog id are present
        // and neither is "-1".
        if (job.has(FIERY_JOBATTR_EF_PCNAME_KEY)) {
          value = job.getString(FIERY_JOBATTR_EF_PCNAME_KEY);
          if (!value.equals("-1")) {
            if (job.has(FIERY_JOBATTR_EF_PCMID_KEY)) {
              value = job.getString(FIERY_JOBATTR_EF_PCMID_KEY);
              if (!value.equals("-1")) {
                value = job.getString(FIERY_JOBATTR_EF_PCNAME_KEY);
                attributes.put("paper catalog name", value);
              }
            }
          }
        }

        // A user name in the form "x:y" shows only "y"; a value with more than one colon, or none,
        // is kept whole.
        value = job.has(FIERY_JOBATTR_USERNAME_KEY) ? job.getString(FIERY_JOBATTR_USERNAME_KEY) : null;
        if (value != null) {
          if (value.contains(":")) {
            String[] split = value.split("\\:");
            if (split.length == 2) {
              value = split[1];
            }
          }
        }
        else {
          value = AppContext.getLocalizedString(R.string.unknown);
        }
        attributes.put("user name", value);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
      return attributes;
    }
  }

  static public String getJobStatusURL(String ip, String jobId) {
    String jobStatusURL = String.format(Locale.ENGLISH, "https://%s/live/api/v1/jobs/%s", ip, jobId);
    jobStatusURL = jobStatusURL.concat(String.format(Locale.ENGLISH, "?key[]=%s", FIERY_JOBATTR_STATUS_KEY));

    return jobStatusURL;
  }

  /**
   * Parses a job JSON object and answers false only while its status is "spooling", or when the
   * text is not a JSON object. Text that fails to parse, or an object without status, leaves the
   * default true.
   */
  static public boolean isDoneSpooling(String jobAttribute) {
    boolean isDonespooling = true;

    try {
      Object object = new JSONTokener(jobAttribute).nextValue();
      if (object instanceof JSONObject) {
        JSONObject jobJSON = (JSONObject) object;
        isDonespooling = !jobJSON.getString(FIERY_JOBATTR_STATUS_KEY).equals(FIERY_JOBATTR_STATUS_SPOOLING);
      }
      else {
        isDonespooling = false;
      }
    }
    catch (Exception e) {

    }

    return isDonespooling;
  }


  static public String getJobActionURL(String ip, String jobId, JobAction action) {
    if (jobId == null || jobId.isEmpty()) {
      return null;
    }

    String operation = null;

    switch (action) {
      case JOB_ACTION_HOLD:
        operation = "hold";
        break;
      case JOB_ACTION_RIP:
        operation = "rip";
        break;
      case JOB_ACTION_RIP_NEXT:
        operation = "rip_next";
        break;
      case JOB_ACTION_PRINT:
        operation = "print";
        break;
      case JOB_ACTION_PRINT_NEXT:
        operation = "print_next";
        break;
      case JOB_ACTION_PRINT_HOLD:
        operation = "print_and_hold";
        break;
      case JOB_ACTION_DELETE:
        operation = "delete";
        break;
      case JOB_ACTION_DUPLICATE:
        operation = "duplicate";
        break;
      case JOB_ACTION_CANCEL:
        operation = "cancel";
        break;
      case JOB_ACTION_ARCHIVE:
        operation = "archive";
        break;
    }

    return String.format(Locale.ENGLISH, "https://%s/live/api/v1/jobs/%s/%s", ip,jobId, operation);
  }

  /**
   * Rip and print first send PrintedBy with mServer.userName() through requestSetAttributes, then
   * a PUT with no body to the action URL. Both requests are asynchronous, and the method returns
   * true without waiting.
   */
  private boolean requestAction(String jobId, JobAction action) {

    if (action == JobAction.JOB_ACTION_RIP || action == JobAction.JOB_ACTION_PRINT) {
      HashMap<String, String> attributes = new HashMap<>();
      attributes.put("PrintedBy", mServer.userName());

      requestSetAttributes(jobId, attributes);
    }

    String url = getJobActionURL(mIp, jobId, action);

    URLConnectionTask.putAsync(url, null, "", mServerToken, this);

    return true;
  }

  /**
   * Sends a single PUT form body holding only the fields that differ from the current details,
   * plus PrintedBy whenever given, and skips the request when no field was added. Returns the
   * display values that changed, PrintedBy excluded. Example: copies "3" over "1" with PrintedBy
   * "u v" give "attributes[num copies]=3&attributes[PrintedBy]=u+v".
   */
  private HashMap<String,String> requestSetAttributes(String jobId, HashMap<String,String> newAttributes) {
    HashMap<String, String> setedAttributes = new HashMap<>(newAttributes.size());
    HashMap<String, String> allAttributes = getAttributes(jobId);
    String url = String.format(Locale.ENGLISH, "https://%s/live/api/v1/jobs/%s", mIp, jobId);
    int fieldCount = 0;
    String postField = "";
    String key, value;

    key = "num copies";
    value = newAttributes.get(key);
    // The comparison is against getAttributes text, so when the job has no copy count the
    // "unknown" text differs and any given number is sent.
    if (value != null && !allAttributes.get(key).equals(value)) {
      postField = postField.concat(String.format("attributes[%s]=%s", key, value));
      fieldCount++;
      setedAttributes.put(key, value);
    }
    key = "preset name";
    value = newAttributes.get(key);
    // A preset is sent by the id mServer returns for the name, and only when that id exists and
    // the job's current preset name differs.
    if (value != null) {
      String presetId = mServer.getPresetId(value);
      if (presetId != null) {
        String presetname = allAttributes.get(key);
        if (presetname == null || !presetname.equals(value)) {
          if (fieldCount > 0) {
            postField = postField.concat("&");
          }
          postField = postField.concat(String.format("preset=%s", presetId));
          fieldCount++;
          setedAttributes.put(key, value);
        }
      }
    }
    key = "PrintedBy";
    value = newAttributes.get(key);
    if (value != null) {
      // A user name may hold "&", "=" or spaces, so it is form-encoded.
      try {
        value = URLEncoder.encode(value, "utf-8");
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (fieldCount > 0) {
        postField = postField.concat("&");
      }
      postField = postField.concat(String.format("attributes[%s]=%s", key, value));
      fieldCount++;
    }

    if (fieldCount > 0) {
      URLConnectionTask.putAsync(url, postField, "", mServerToken, this);
    }

    return setedAttributes;
  }

  /**
   * Printing means status "printing" without "has been canceled?" set to "yes"; an unknown id
   * raises JSONException and gives false.
   */
  private boolean isPrinting(String jobId) {
    boolean isPrinting = false;

    synchronized(mJobsDB) {
      try {
        JSONObject job = (JSONObject) mJobsDB.get(jobId);

        String status = job.getString(FIERY_JOBATTR_STATUS_KEY);
        if (status.equals(FIERY_JOBATTR_STATUS_PRINTING)) {
          if (job.has(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY)) {
            if (!job.getString(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY).equals("yes")) {
              isPrinting = true;
            }
          }
          else {
            isPrinting = true;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return isPrinting;
  }

  /**
   * Ripping here accepts status "ripping" or "printing", so rip progress is still reported while a
   * job prints; canceled jobs and unknown ids give false.
   */
  private boolean isRipping(String jobId) {
    boolean isRipping = false;

    synchronized(mJobsDB) {
      try {
        JSONObject job = (JSONObject) mJobsDB.get(jobId);

        String status = job.getString(FIERY_JOBATTR_STATUS_KEY);
        if (status.equals(FIERY_JOBATTR_STATUS_RIPPING) || status.equals(FIERY_JOBATTR_STATUS_PRINTING)) {
          if (job.has(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY)) {
            if (!job.getString(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY).equals("yes")) {
              isRipping = true;
            }
          }
          else {
            isRipping = true;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return isRipping;
  }

  /**
   * Results come back through the one-element arrays; they are left as passed when the job is
   * unknown.
   */
  private void getRippingRecordsInfo(String jobId, String[] recordCounts, String[] recordRipping) {
    synchronized(mJobsDB) {
      try {
        if(mJobsDB.has(jobId)) {
          JSONObject job = (JSONObject) mJobsDB.get(jobId);

          recordCounts[0] = getJobAttrAsString(job, FIERY_JOBATTR_RECORD_COUNT_KEY);
          recordRipping[0] = getJobAttrAsString(job, FIERY_JOBATTR_RECORD_RIPPING_KEY);
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Marks a paused job only when none is marked and at least two print. It marks the other of the
   * first two ids when jobId is first, otherwise the first id. Example: [A, B] with jobId A marks
   * B; with jobId B it marks A.
   */
  private void setPausePrintingJobId(String jobId) {
    if (mJobPausePrintingId == null) {
      if (mJobPrintingIds.size() > 1) {
        String firstId = mJobPrintingIds.get(0);
        if (firstId.equals(jobId)) {
          mJobPausePrintingId = mJobPrintingIds.get(1);
        }
        else {
          mJobPausePrintingId = mJobPrintingIds.get(0);
        }
      }
    }
  }

  /**
   * Returns null for an unknown job, and for the paused job while another also prints, so progress
   * for a paused job is not posted. Otherwise the map holds copy counts, percent progress, total
   * pages and, with a positive rate, an estimate.
   */
  private HashMap<String,String> getPrintingAttributes(String jobId, int pagesPerMinute) {
    synchronized(mJobsDB) {
      HashMap<String,String> printingAttibutes = null;

      if (mJobsDB.has(jobId)) {
        try {
          JSONObject job = (JSONObject) mJobsDB.get(jobId);

          if (mJobPausePrintingId != null && mJobPausePrintingId.equals(jobId)) {
            if (mJobPrintingIds.size() > 1) {
              return printingAttibutes;
            }
          }
          setPausePrintingJobId(jobId);

          printingAttibutes = new HashMap<>(4);

          String currentCopy = null;
          String totalCopy = null;
          String currentProgress = null;
          String estimateTime = null;

          currentCopy = getJobAttrAsString(job, FIERY_JOBATTR_CURRENT_PAGE_COPIES_PRINTED_KEY);
          totalCopy = getJobAttrAsString(job, FIERY_JOBATTR_NUMCOPIES_KEY);

          int totalPagesInt = 0;
          int printedPagesInt = 0;
          totalCopy = totalCopy != null ? totalCopy : "1";

          String pagesPerCopy = null;
          // A positive page-range count replaces the job's page count as pages per copy.
          int pagesInPageRange = getPagesInRange(jobId);
          if (pagesInPageRange > 0) {
            pagesPerCopy = String.format("%d", pagesInPageRange);
          }
          else {
            pagesPerCopy = getJobAttrAsString(job, FIERY_JOBATTR_NUMPAGES_KEY);
          }

          try {
            // Without a running total, printed pages are the current page plus all earlier copies.
            // Example: page 4 of copy 3 at 10 pages per copy gives 4 + 2*10 = 24; with 5 copies
            // the total is 50 and progress is 24*100/50 = 48.
            String printedPages = getJobAttrAsString(job, FIERY_JOBATTR_TOTAL_PAGES_PRINTED_KEY);
            if (printedPages != null) {
              printedPagesInt = Integer.parseInt(printedPages);
            }
            else {
              printedPages = getJobAttrAsString(job, FIERY_JOBATTR_MOST_RECENT_PAGE_PRINTED_KEY);
              if (printedPages != null) {
                printedPagesInt = Integer.parseInt(printedPages) + (Integer.parseInt(currentCopy)-1)*Integer.parseInt(pagesPerCopy);
              }
            }
            totalPagesInt = Integer.parseInt(pagesPerCopy) * Integer.parseInt(totalCopy);
          }
          catch (Exception e) {
            e.printStackTrace();
            printedPagesInt = 0;
            totalPagesInt = 0;
          }

          int progressInt = 0;
          if (printedPagesInt > 0 && totalPagesInt > 0) {
            progressInt = printedPagesInt * 100 / totalPagesInt;
          }

          currentProgress = String.format("%d", progressInt);
          if (pagesPerMinute > 0) {
            int estimateMinutes = 0;

            // Pages left times 60, divided by pagesPerMinute and raised to at least 1. Example: 26
            // pages left at 120 give 26*60/120 = 13.
            estimateMinutes = (totalPagesInt - printedPagesInt)*60/pagesPerMinute;
            estimateMinutes = estimateMinutes < 1 ? 1 : estimateMinutes;

            estimateTime = String.format("%d", estimateMinutes);
          }

          printingAttibutes.put("current copy", currentCopy);
          printingAttibutes.put("total copies", totalCopy);
          printingAttibutes.put("progress", currentProgress);
          printingAttibutes.put("total", ""+totalPagesInt);
          if (estimateTime != null) {
            printingAttibutes.put("estimate time", estimateTime);
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }

      return printingAttibutes;
    }
  }

  /**
   * Strings are returned unchanged; any other value is formatted with %d, which accepts only
   * integral numbers. A missing key gives null.
   */
  private String getJobAttrAsString(JSONObject job, String key) {
    String value = null;
    if (job.has(key)) {
      try {
        Object obj = job.get(key);
        if (obj instanceof String) {
          value = (String) obj;
        } else {
          value = String.format("%d", obj);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return value;
  }

  /**
   * Asks mServer for the text of input in context. When it reports no text, the job is queued so
   * localizeResponse can announce the change later. The result is whatever the server put in the
   * output slot.
   */
  private String getLocalizeKey(String input, String context, String jobId) {
    String[] output = {""};
    synchronized(mLocaliseKeys) {
      if (!mServer.getLocalizeKey(input, context, output)) {
        mLocaliseKeys.add(new JobLocalizeKey(jobId, input, context));
      }
    }

    return output[0];
  }
  
  /**
   * Expects width and height separated by one space. Each is converted with
   * Server.getCurrentMeasurementValue, which also supplies the unit text, and both are formatted
   * with two decimals. Any other number of parts gives null.
   */
  private String getCustomPageSize(String pageSize) {
    String[] widthAndHeight = pageSize.split("\\ ");
    if (widthAndHeight.length == 2) {
      String[] widthUnit = {""};
      float width = Server.getCurrentMeasurementValue(Float.parseFloat(widthAndHeight[0]), widthUnit);
      String[] heightUnit = {""};
      float height =  Server.getCurrentMeasurementValue(Float.parseFloat(widthAndHeight[1]), heightUnit);
      return String.format("%.2f%s x %.2f%s", width, widthUnit[0], height, heightUnit[0]);
    }
    return null;
  }

  /**
   * Ripping titles come from mJobRippingId, so that state has at most one; other states read the
   * titles already stored in the chosen list, without reading mJobsDB.
   */
  public List<String> getTitles(JobState jobState, JobSort jobSort) {
    List<String> titles = null;

    if (jobState.equals(JobState.JOB_STATE_RIPPING)) {
      titles = new ArrayList<>();
      if (mJobRippingId != null) {
        titles.add(getTitle(mJobRippingId));
      }
    }
    else if (jobSort == JobSort.JOB_SORT_TIME) {
      synchronized (mTimeSortJobs) {
        List<TimeSortJob> jobList = mTimeSortJobs.get(jobState);
        if (jobList != null) {
          titles = new ArrayList<>(jobList.size());

          for (int i = 0; i < jobList.size(); i++) {
            titles.add(jobList.get(i).getTitle());
          }
        }
      }
    }
    else {
      synchronized (mTitleSortJobs) {
        List<TitleSortJob> jobList = mTitleSortJobs.get(jobState);
        if (jobList != null) {
          titles = new ArrayList<>(jobList.size());

          for (int i = 0; i < jobList.size(); i++) {
            titles.add(jobList.get(i).getTitle());
          }
        }
      }
    }

    return titles;
  }

  /**
   * For ripping, the index is ignored and the tracked ripping job is used, matching getCount's 0
   * or 1 row.
   */
  public String getTitle(int index, JobState jobState, JobSort jobSort) {
    String itemId = null;

    if (jobState.equals(JobState.JOB_STATE_RIPPING)) {
      itemId = mJobRippingId;
    }
    else {
      itemId = getIdAtIndex(index, jobState, jobSort);
    }

    return getTitle(itemId);
  }

  /**
   * Returns null for an unknown id or a job without a title, since the JSONException is caught.
   */
  public String getTitle(String jobId) {
    String title = null;

    synchronized (mJobsDB) {
      try {
        JSONObject job = (JSONObject) mJobsDB.get(jobId);
        title = job.getString(FIERY_JOBATTR_TITLE_KEY);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return title;
  }

  public String getUsername(String jobId) {
    String username = null;

    synchronized (mJobsDB) {
      try {
        JSONObject job = (JSONObject) mJobsDB.get(jobId);
        username = job.getString(FIERY_JOBATTR_USERNAME_KEY);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return username;
  }

  /**
   * False for an unknown id or for a job without "has disk raster?".
   */
  public boolean hasPreview(String jobId) {
    boolean hasPreview = false;

    synchronized (mJobsDB) {
      try {
        JSONObject job = (JSONObject) mJobsDB.get(jobId);
        hasPreview = job.getString(FIERY_JOBATTR_HAS_DISK_RASTER_KEY).equals("yes");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return hasPreview;
  }

  /**
   * Every attribute of a known job is editable except the copy count of a job with a disk raster
   * whose EFCreateMaster is anything but "None", in any case. A missing EFCreateMaster reads as
   * absent text and so also blocks editing. Unknown ids give false.
   */
  public boolean isAttributeEditable(String jobId, String attribute) {
    boolean isEditable = false;

    synchronized (mJobsDB) {
      try {
        JSONObject job = (JSONObject) mJobsDB.get(jobId);
        isEditable = true;
        if (attribute.equals(FIERY_JOBATTR_NUMCOPIES_KEY)) {
          String hasDiskRaster = job.optString(FIERY_JOBATTR_HAS_DISK_RASTER_KEY,"");
          String createMaster = job.optString(FIERY_JOBATTR_EF_CREATEMASTER_KEY,"");

          if (hasDiskRaster.equals("yes") && !createMaster.equalsIgnoreCase("None")) {
            isEditable = false;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return isEditable;
  }

  /**
   * Printing and ripping counts come from the trackers, not the lists, matching getTitles; other
   * states count the time-ordered list.
   */
  public int getCount(JobState jobState) {
    int count = 0;

    if (jobState == JobState.JOB_STATE_PRINTING) {
      count = mJobPrintingIds.size();
    }
    else if (jobState == JobState.JOB_STATE_RIPPING) {
      count = mJobRippingId != null ? 1 : 0;
    }
    else {
      synchronized (mTimeSortJobs) {
        count = mTimeSortJobs.get(jobState).size();
      }
    }

    return count;
  };

  public boolean requestAction(int index, JobAction action, JobState jobState, JobSort jobSort) {
    String jobId = getIdAtIndex(index, jobState, jobSort);

    return requestAction(jobId, action);
  }

  /**
   * All ids are resolved before the first request, so the indexes refer to the lists as they
   * stood. Returns the result of the last request, or false for an empty selection.
   */
  public boolean requestAction(ArrayList<Integer> indexs, JobAction action, ArrayList<JobState> jobState, JobSort jobSort) {
    boolean ret = false;

    String[] jobIds = new String[indexs.size()];

    for (int i = 0; i < indexs.size(); i++) {
      jobIds[i] = getIdAtIndex(indexs.get(i), jobState.get(i), jobSort);
    }

    for (int j = 0; j < jobIds.length; j++) {
      ret = requestAction(jobIds[j], action);
    }

    return ret;
  }

  public HashMap<String,String> requestSetAttributes(int index, HashMap<String,String> attributes, JobState jobState, JobSort jobSort) {
    String jobId = getIdAtIndex(index, jobState, jobSort);

    return requestSetAttributes(jobId, attributes);
  }

  /**
   * Cancels the job getPrintingId reports, so a paused job is passed over while another prints.
   */
  public boolean requestCancelPrinting() {
    String jobId = getPrintingId();
    return requestAction(jobId, JobAction.JOB_ACTION_CANCEL);
  }

  public boolean requestCancelProcessing() {
    String jobId = getRippingId();
    return requestAction(jobId, JobAction.JOB_ACTION_CANCEL);
  }

  /**
   * previewIndex is zero-based, while the URL's page number is one-based. urlResponse reads this
   * list's file path at position 2 and a byte buffer at position 3.
   */
  public boolean requestPreview(int index, int previewIndex, JobState jobState, JobSort jobSort, String filePath) {
    String jobId = getIdAtIndex(index, jobState, jobSort);

    String url = String.format(Locale.ENGLISH, "https://%s/live/api/v1/jobs/%s/preview/%d?size=screen&rotate=auto", mIp, jobId, previewIndex+1);


    ArrayList<Object> data = new ArrayList<>(3);
    data.add(index);
    data.add(previewIndex);
    data.add(filePath);

    URLConnectionTask.getAsync(url, URL_TOKEN_PREVIEW, mServerToken, this, data);

    return true;
  }

  /**
   * Returns the message entry from getErrors, or null when the job has none or is unknown.
   */
  public String getError(String jobId) {
    String error = null;

    synchronized (mJobsDB) {
      if (mJobsDB.has(jobId)) {
        try {
          JSONObject job = (JSONObject) mJobsDB.get(jobId);
          List<String> errors = getErrors(jobId, job);
          if (errors.size() > 2) {
            error = errors.get(2);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return error;
  }

  /**
   * A preset counts as valid only when the job names it, carries its modified timestamp, and that
   * timestamp equals the one mServer currently has for the name.
   */
  public boolean isPresetValid(String jobId) {
    boolean isValid = false;

    synchronized (mJobsDB) {
      if (mJobsDB.has(jobId)) {
        try {
          JSONObject job = (JSONObject) mJobsDB.get(jobId);

          if (job.has(FIERY_JOBATTR_PRESET_NAME_KEY) && job.has(FIERY_JOBATTR_PRESET_TIMESTAMP_MODIFIED_KEY)) {
            String presetName = job.getString(FIERY_JOBATTR_PRESET_NAME_KEY);
            String timestamp = job.getString(FIERY_JOBATTR_PRESET_TIMESTAMP_MODIFIED_KEY);
            String presetTimpeStamp = mServer.getPresetTimeStampOf(presetName);
            if (presetTimpeStamp != null) {
              if (presetTimpeStamp.equals(timestamp)) {
                isValid = true;
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return isValid;
  }

  /**
   * The first entry is "yes" when the job has an "error" attribute. The second is "yes" when the
   * error flags mention mediaerror, closeerror or runlisterror, matched case-insensitively in that
   * order. A third entry holds the message when one was found.
   */
  private List<String> getErrors(String jobId, JSONObject job) {
    List<String> errors = new ArrayList<>();

    try {
      String errorString = "no";
      String jdfError = null;
      boolean isJDFError = false;

      String error = job.has(FIERY_JOBATTR_ERROR_KEY) ? job.getString(FIERY_JOBATTR_ERROR_KEY) : null;
      if (error != null) {
        errorString = "yes";
        // The "pdl error" context is what localizeResponse checks to post the ChangedError
        // subtype.
        jdfError = getLocalizeKey(error, "pdl error", jobId);
      }
      errors.add(errorString);

      error = job.has(FIERY_JOBATTR_CSIATOM_ERRORFLAGS_KEY) ? job.getString(FIERY_JOBATTR_CSIATOM_ERRORFLAGS_KEY) : null;
      if (error != null) {
        // A flag message replaces any localized "error" text as the third entry; a closeerror
        // without a suberror keeps that text.
        if (error.toLowerCase(Locale.ENGLISH).contains("mediaerror")) {
          jdfError = AppContext.getLocalizedString(R.string.jdf_error_no_match_papercatalog);
          jdfError = jdfError.concat(AppContext.getLocalizedString(R.string.jdf_error_choose_in_jobproperties));
          isJDFError = true;
        }
        else if (error.toLowerCase(Locale.ENGLISH).contains("closeerror")) {
          isJDFError = true;
          String suberror = job.has(FIERY_JOBATTR_CSIATOM_ERRORFLAGS_SUBERROR_KEY) ? job.getString(FIERY_JOBATTR_CSIATOM_ERRORFLAGS_SUBERROR_KEY) : null;
          if (suberror != null) {
            if (suberror.toLowerCase(Locale.ENGLISH).contains("closeerror_mandatoryfieldsmissing")) {
              jdfError = AppContext.getLocalizedString(R.string.jdf_error_unable_to_close_job);
            }
            else {
              jdfError = AppContext.getLocalizedString(R.string.jdf_error_unable_to_auto_close_job);
            }
          }
        }
        else if (error.toLowerCase(Locale.ENGLISH).contains("runlisterror")){
          isJDFError = true;
          jdfError = AppContext.getLocalizedString(R.string.jdf_error_runlist_error);
        }
      }

      error = isJDFError ? "yes" : "no";
      errors.add(error);

      if (jdfError != null) {
        errors.add(jdfError);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return errors;
  }

  /*
  * Local methods
  */
  private boolean addJobId(String jobId, JSONObject job, JobState[] jobState, int[] timeIndex, int[] titleIndex) {
    try {
      synchronized(mJobsDB) {
        mJobsDB.put(jobId, job);
      }

      if (job.has(FIERY_JOBATTR_STATUS_KEY)) {
        String status = job.getString(FIERY_JOBATTR_STATUS_KEY);
        addJobStateId(jobId, status, jobState, timeIndex, titleIndex);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Jobs whose status maps to JOB_STATE_ERROR are kept only in mJobsDB; jobState[0] is set even
   * then, while the index outputs stay as passed.
   */
  private boolean addJobStateId(String jobId, String status, JobState[] jobState, int[] timeIndex, int[] titleIndex) {
    if (mJobsDB.has(jobId)) {
      jobState[0] = getJobState(status);
      if (jobState[0] != JobState.JOB_STATE_ERROR) {
        String[] time = {""};
        String title[] = {""};

        getTimeAndTitle(jobId, jobState[0], time, title);
        addJobStateIdTimeSort(jobId, jobState[0], time[0], title[0], timeIndex);
        addJobStateIdTitleSort(jobId, jobState[0], time[0], title[0], titleIndex);
      }
    }
    return true;
  }

  /**
   * Before the store is ready, the job is only appended, and didReceivejobs sorts everything once
   * at the end. Afterwards, each add re-sorts the state's list and reports the job's new row.
   */
  private boolean addJobStateIdTimeSort(String jobId, JobState jobState, String time, String title, int[] index) {
    TimeSortJob tempJob = new TimeSortJob(jobId, time, title);
    synchronized (mTimeSortJobs) {
      mTimeSortJobs.get(jobState).add(tempJob);

      if (mJobsDBReady) {
        sortTimeSortJobsDB(jobState);
        index[0] = getJobIndexTimeSort(jobId, jobState);
      }
    }

    return true;
  }

  private boolean addJobStateIdTitleSort(String jobId, JobState jobState, String time, String title, int[] index) {
    TitleSortJob tempJob = new TitleSortJob(jobId, title, time);
    synchronized (mTitleSortJobs) {
      mTitleSortJobs.get(jobState).add(tempJob);
      if (mJobsDBReady) {
        sortTitleSortJobsDB(jobState);
        index[0] = getJobIndexTitleSort(jobId, jobState);
      }
    }
    return true;
  }

  /**
   * Lists are cleared first, because getJobStateId finds the job by its list entry. The outputs
   * stay as passed, -1 from the callers, when the id is not listed.
   */
  private boolean removeJobId(String jobId, JobState[] jobState, int[] timeIndex, int[] titleIndex) {
    removeJobStateId(jobId, jobState, timeIndex, titleIndex);
    synchronized(mJobsDB) {
      mJobsDB.remove(jobId);
    }
    return true;
  }

  private boolean removeJobStateId(String jobId, JobState[] jobState, int[] timeIndex, int[] titleIndex) {
    if (getJobStateId(jobId, jobState)) {
      removeJobStateIdTimeSort(jobId, jobState[0], timeIndex);
      removeJobStateIdTitleSort(jobId, jobState[0], titleIndex);
    }
    return true;
  }

  /**
   * The row is read before removal, since that is the row listeners must drop.
   */
  private boolean removeJobStateIdTimeSort(String jobId, JobState jobState, int[] index) {
    index[0] = getJobIndexTimeSort(jobId, jobState);
    if (index[0] != -1) {
      synchronized (mTimeSortJobs) {
        mTimeSortJobs.get(jobState).remove(index[0]);
      }
    }
    return true;
  }

  private boolean removeJobStateIdTitleSort(String jobId, JobState jobState, int[] index) {
    index[0] = getJobIndexTitleSort(jobId, jobState);
    if (index[0] != -1) {
      synchronized (mTitleSortJobs) {
        mTitleSortJobs.get(jobState).remove(index[0]);
      }
    }
    return true;
  }

  /**
   * jobIndex must be the job's current row in the time list; the list is re-sorted and the new row
   * returned.
   */
  private boolean changeJobStateIdTimeSort(String jobId, String time, JobState jobState, int jobIndex, int[] index) {
    synchronized (mTimeSortJobs) {
      mTimeSortJobs.get(jobState).get(jobIndex).setTime(time);
      sortTimeSortJobsDB(jobState);
      index[0] = getJobIndexTimeSort(jobId, jobState);
    }
    return true;
  }

  /**
   * A title change updates the stored title in both lists and re-sorts both, since each list
   * carries both values. Only the new title row is returned, and the time row is looked up again
   * by id.
   */
  private boolean changeJobStateIdTitleSort(String jobId, String title, JobState jobState, int jobIndex, int[] index) {

    synchronized (mTitleSortJobs) {
      mTitleSortJobs.get(jobState).get(jobIndex).setTitle(title);
      sortTitleSortJobsDB(jobState);
      index[0] = getJobIndexTitleSort(jobId, jobState);
    }

    synchronized (mTimeSortJobs) {
      jobIndex = getJobIndexTimeSort(jobId,jobState);
      mTimeSortJobs.get(jobState).get(jobIndex).setTitle(title);
      sortTimeSortJobsDB(jobState);
    }

    return true;
  }

  /**
   * Scans states in enum order and stops at the first time list holding the id. The probe carries
   * only the id, so a match relies on TimeSortJob equality by id. Returns false when the job is in
   * no list.
   */
  private boolean getJobStateId(String jobId, JobState[] jobState) {
    boolean exist = false;

    synchronized (mTimeSortJobs) {
      for (int jobStateIndex = 0; jobStateIndex < JobState.values().length; jobStateIndex++) {
        List<TimeSortJob> jobs = mTimeSortJobs.get(JobState.values()[jobStateIndex]);
        int index = jobs.indexOf(new TimeSortJob(jobId, null, null));
        if (index != -1) {
          jobState[0] = JobState.values()[jobStateIndex];
          exist = true;
          break;
        }
      }
    }

    return exist;
  }

  /**
   * The time sort key is the done timestamp for printed jobs, the queue index for waiting jobs,
   * and "time" otherwise. Numeric values are scaled and zero-padded to 19 digits, so that they
   * compare as text in numeric order: "12" becomes "0000000000000012000" and "12:3000"
   * "0000000000000012003". Non-numeric values are kept as text. With no value, time stays "".
   */
  private void getTimeAndTitle(String jobId, JobState jobState, String[] time, String[] title) {
    try {
      JSONObject job = (JSONObject) mJobsDB.get(jobId);
      String value = null;
      if (jobState == JobState.JOB_STATE_PRINTED) {
        if (job.has(FIERY_JOBATTR_TIMESTAMP_DONE_PRINTING_KEY)) {
          value = job.getString(FIERY_JOBATTR_TIMESTAMP_DONE_PRINTING_KEY);
        }
      } else if (jobState == JobState.JOB_STATE_WAITING_TO_RIP || jobState == JobState.JOB_STATE_WAITING_TO_PRINT) {
        if (job.has(FIERY_JOBATTR_QUEUE_INDEX_KEY)) {
          value = job.getString(FIERY_JOBATTR_QUEUE_INDEX_KEY);
        }
      } else {
        if (job.has(FIERY_JOBATTR_TIME_KEY)) {
          value = job.getString(FIERY_JOBATTR_TIME_KEY);
        }
      }

      if (value != null) {
        try {
          Long timestamp = 0L;
          if (value.contains(":")) {
            String[] split = value.split("\\:");
            timestamp = Long.parseLong(split[0]) * 1000 + Integer.parseInt(split[1])/1000;
          }
          else {
            timestamp = Long.parseLong(value) * 1000;
          }

          value = String.format("%019d", timestamp);

          time[0] = value;
        } catch (NumberFormatException e) {
          time[0] = value;
        }
      }

      // A job without a title raises JSONException here, leaving title as passed.
      title[0] = job.getString(FIERY_JOBATTR_TITLE_KEY);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Done spooling and done ripping both count as held, and printing suspended is listed with
   * waiting to print.
   */
  private JobState getJobState(String status) {
    JobState jobState = JobState.JOB_STATE_ERROR;

    if (status.equals(FIERY_JOBATTR_STATUS_DONE_SPOOLING) || status.equals(FIERY_JOBATTR_STATUS_DONE_RIPPING)) {
      jobState =  JobState.JOB_STATE_HELD;
    } else if (status.equals(FIERY_JOBATTR_STATUS_WAITING_TO_RIP)) {
      jobState = JobState.JOB_STATE_WAITING_TO_RIP;
    } else if (status.equals(FIERY_JOBATTR_STATUS_WAITING_TO_PRINT) || status.equals(FIERY_JOBATTR_STATUS_PRINTING_SUSPENDED)) {
      jobState = JobState.JOB_STATE_WAITING_TO_PRINT;
    } else if (status.equals(FIERY_JOBATTR_STATUS_DONE_PRINTING)) {
      jobState = JobState.JOB_STATE_PRINTED;
    } else if (status.equals(FIERY_JOBATTR_STATUS_ARCHIVED)) {
      jobState = JobState.JOB_STATE_ARCHIVED;
    } else if (status.equals(FIERY_JOBATTR_STATUS_RIPPING)) {
      jobState = JobState.JOB_STATE_RIPPING;
    } else if (status.equals(FIERY_JOBATTR_STATUS_PRINTING)) {
      jobState = JobState.JOB_STATE_PRINTING;
    }

    return jobState;
  }

  /**
   * Returns -1 when the id is not in that state's list.
   */
  private int getJobIndexTimeSort(String jobId, JobState jobState) {
    synchronized (mTimeSortJobs) {
      List<TimeSortJob> jobs = mTimeSortJobs.get(jobState);
      return jobs.indexOf(new TimeSortJob(jobId, null, null));
    }
  }

  private int getJobIndexTitleSort(String jobId, JobState jobState) {
    synchronized (mTitleSortJobs) {
      List<TitleSortJob> jobs = mTitleSortJobs.get(jobState);
      return jobs.indexOf(new TitleSortJob(jobId, null, null));
    }
  }

  private void sortTimeSortJobsDB(final JobState jobState) {
    synchronized (mTimeSortJobs) {
      final List<TimeSortJob> jobsDB = mTimeSortJobs.get(jobState);
      if (jobState == JobState.JOB_STATE_WAITING_TO_RIP || jobState == JobState.JOB_STATE_WAITING_TO_PRINT) {
        // Waiting queues are kept in reverse order
        Collections.sort(jobsDB, new Comparator<TimeSortJob>() {
          @Override
          public int compare(TimeSortJob job, TimeSortJob otherJob) {
            int ret = job.compareTo(otherJob);
            return ret != 0 ? -ret : ret;
          }
        });
      }
      else {
        Collections.sort(jobsDB);
      }
    }
  }

  private void sortTitleSortJobsDB(final JobState jobState) {
    synchronized (mTitleSortJobs) {
      final List<TitleSortJob> jobsDB = mTitleSortJobs.get(jobState);
      Collections.sort(jobsDB);
    }
  }

  private void sortJobsDB(JobState jobState) {
        sortTimeSortJobsDB(jobState);
        sortTitleSortJobsDB(jobState);
  }

  /**
   * Sorts both lists of every state; didReceivejobs calls it once after filing a listing.
   */
  private void sortJobsDB() {
    for (int i = 0; i < JobState.values().length; i++) {
      sortJobsDB(JobState.values()[i]);
    }
  }

  /**
   * One empty list per JobState in each map, each pre-sized to capacity.
   */
  private void initJobsDictWithCapacity(int capacity) {
    mTimeSortJobs = new HashMap<>();
    mTitleSortJobs = new HashMap<>();
    for (int i = 0; i < JobState.values().length; i++) {
      List<TimeSortJob> timeSortList = new ArrayList<>(capacity);
      mTimeSortJobs.put(JobState.values()[i], timeSortList);

      List<TitleSortJob> titleSortList = new ArrayList<>(capacity);
      mTitleSortJobs.put(JobState.values()[i], titleSortList);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean localizeResponse(ArrayList<HashMap<String,String>> localizeKeys) {
    mLock.lock();
    try {
      synchronized(mLocaliseKeys) {
        Iterator<JobLocalizeKey> it = mLocaliseKeys.iterator();
        while (it.hasNext()) {
          JobLocalizeKey key = it.next();
          boolean found = false;
          for (int i = 0; i < localizeKeys.size(); i++) {
            HashMap<String, String> entry = localizeKeys.get(i);
            String input = entry.get("key");
            String context = entry.get("context");
            if (key.mKey.equals(input) && key.mContext.equals(context)) {
              found = true;
              break;
            }
          }
          if (found) {
            JobState[] state = {JobState.JOB_STATE_HELD};
            boolean exist = getJobStateId(key.mJobId, state);
            if (exist) {
              int timeIndex = getJobIndexTimeSort(key.mJobId, state[0]);
              int titleIndex = getJobIndexTitleSort(key.mJobId, state[0]);
              if (key.mContext.equals("pdl error")) {
                postJobNotificationUserInfo("JobEventChanged", "ChangedError", state[0], timeIndex, titleIndex);
              }
              else {
                postJobNotificationUserInfo("JobEventChanged", null, state[0], timeIndex, titleIndex);
              }
            }
            it.remove();
          }
        }
      }
    }
    finally {
      mLock.unlock();
    }

    return false;
  }

  @Override
  public boolean urlResponse(int respStatus, String responseText, String token, ArrayList<Object> userData) {
    if (responseText != null && !responseText.equals("")) {
      if (token.equals(URL_TOKEN_JOBS)) {
        didReceivejobs(responseText);
      } else if (token.equals(URL_TOKEN_PREVIEW)) {
        String previewFilePath = (String) userData.get(2);
        ByteArrayBuffer arrayBuffer = (ByteArrayBuffer) userData.get(3);
        if (arrayBuffer != null) {
          AppContext.getAppContext().saveBitMap(arrayBuffer, previewFilePath);
        }
      }
    }

    return false;
  }

  @Override
  public boolean urlUIResponse(String token, ArrayList<Object> userData) {
    if (token.equals(URL_TOKEN_JOBS)) {
      if (mUIInterface != null) {
        mUIInterface.didReceiveJobs(mIp);
      }
    } else if (token.equals(URL_TOKEN_PREVIEW)) {
      if (mUIInterface != null) {
        int index = (Integer) userData.get(0);
        int previewIndex = (Integer) userData.get(1);
        String previewFilePath = (String) userData.get(2);
        mUIInterface.didReceiveJobPreview(mIp, index, previewIndex, previewFilePath);
      }
    }

    return false;
  }

  /**
   * Returns true to skip a job deleted before the listing arrived. For a job added by an event
   * before then, its rows under the listing's state are removed so the listing's copy replaces
   * them. Listed jobs with status ripping or printing also set the trackers; with several ripping,
   * the last one listed wins. Returns false so the caller files the job.
   */
  private boolean checkJobsBeforeRequest(String jobId, JSONObject job) {
    if (mjobsDeleteBeforeRequest.contains(jobId)) {
      return true;
    }

    if (mJobsAddBeforeRequest.contains(jobId)) {
      if (job.has(FIERY_JOBATTR_STATUS_KEY)) {
        try {
          String status = job.getString(FIERY_JOBATTR_STATUS_KEY);
          JobState jobState = getJobState(status);
          if (jobState != JobState.JOB_STATE_ERROR) {
            synchronized (mTimeSortJobs) {
              TimeSortJob timeSortJob = new TimeSortJob(jobId, null, null);
              mTimeSortJobs.get(jobState).remove(timeSortJob);
            }
            synchronized (mTitleSortJobs) {
              TitleSortJob titleSortJob = new TitleSortJob(jobId, null, null);
              mTitleSortJobs.get(jobState).remove(titleSortJob);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    try {
      if (job.has(FIERY_JOBATTR_STATUS_KEY) && job.getString(FIERY_JOBATTR_STATUS_KEY).equals(FIERY_JOBATTR_STATUS_RIPPING)) {
        mJobRippingId = jobId;
      }
      else if (job.has(FIERY_JOBATTR_STATUS_KEY) && job.getString(FIERY_JOBATTR_STATUS_KEY).equals(FIERY_JOBATTR_STATUS_PRINTING)) {
        synchronized (mJobPrintingIds) {
          if (!mJobPrintingIds.contains(jobId)) {
            mJobPrintingIds.add(jobId);
          }
        }
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Files each array element that has an id, skipping those checkJobsBeforeRequest rejects. It
   * then sorts all lists once and only then marks the store ready, so no list notification is
   * posted during the fill. Always returns true; a non-array response changes nothing.
   */
  private boolean didReceivejobs(String jobResponse) {
    boolean isOK = true;
    mLock.lock();
    try {
      Object jsonResp = new JSONTokener(jobResponse).nextValue();
      if (jsonResp instanceof JSONArray) {
        JSONArray jobsJSONArray = (JSONArray) jsonResp;
        JobState[] jobState = {JobState.JOB_STATE_HELD};
        int[] timeIndex = {0};
        int[] titleIndex = {0};

        for (int i = 0; i < jobsJSONArray.length(); i++) {
          JSONObject job = (JSONObject) jobsJSONArray.get(i);
          if (job.has(FIERY_JOBATTR_ID_KEY)) {
            String jobId = job.getString(FIERY_JOBATTR_ID_KEY);

            if (!checkJobsBeforeRequest(jobId, job)) {
              addJobId(jobId, job, jobState, timeIndex, titleIndex);
            }
          }
        }
        sortJobsDB();

        mJobsDBReady = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    finally {
      mLock.unlock();
    }

    return isOK;
  }

  /**
   * Applies one pushed job event under mLock. New and deleted events add or drop the job; changed
   * events store the new values and move, re-sort or announce the job's rows; rip progress and
   * page printed events only update the trackers.
   */
  public void updateJobMessage(JSONObject incomingMsg) {
    mLock.lock();
    try {
      String type = incomingMsg.getString(FIERY_EVENT_JOB_TYPE_KEY);
      String jobId = incomingMsg.getString(FIERY_JOBATTR_ID_KEY);
      JSONObject attributes = null;
      boolean isChangeStateOk = false;

      if (incomingMsg.has(FIERY_EVENT_JOB_ATTRIBUTES_KEY)) {
        attributes = (JSONObject) incomingMsg.get(FIERY_EVENT_JOB_ATTRIBUTES_KEY);
      }

      if (type.equals(FIERY_EVENT_JOB_TYPE_NEW)) {
        // Recorded so the later listing replaces this early copy instead of listing it twice.
        if (!mJobsDBReady) {
          mJobsAddBeforeRequest.add(jobId);
        }
        // Only requested keys are kept, so an event-made job looks like a listed one.
        JSONObject newAttributes = new JSONObject();
        Iterator<?> keys = attributes.keys();
        while(keys.hasNext() ) {
          String key = (String)keys.next();
          if (getJobAttributes().contains(key)) {
            newAttributes.put(key, attributes.get(key));
          }
        }

        JobState[] jobState = {JobState.JOB_STATE_HELD};
        int[] timeIndex = {-1};
        int[] titleIndex = {-1};

        isChangeStateOk = addJobId(jobId, newAttributes, jobState, timeIndex, titleIndex);
        // timeIndex stays -1 before the store is ready, or when the job has no listable status, so
        // nothing is posted then.
        if (timeIndex[0] != -1) {
          postJobNotificationUserInfo("JOBEventNew", null, jobState[0], timeIndex[0], titleIndex[0]);
        }
      } else if (type.equals(FIERY_EVENT_JOB_TYPE_DELETED)) {
        // Recorded so the later listing does not bring the deleted job back.
        if (!mJobsDBReady) {
          mjobsDeleteBeforeRequest.add(jobId);
        }
        JobState[] jobState = {JobState.JOB_STATE_HELD};
        int[] timeIndex = {-1};
        int[] titleIndex = {-1};

        isChangeStateOk = removeJobId(jobId, jobState, timeIndex, titleIndex);
        if (timeIndex[0] != -1) {
          postJobNotificationUserInfo("JobEventDeleted", null, jobState[0], timeIndex[0], titleIndex[0]);
        }
      } else if (type.equals(FIERY_EVENT_JOB_TYPE_CHANGED)) {
        // All indexes start at -1, meaning no row; the tracker checks after this branch read
        // oldTimeIndex and changedTimeIndex.
        int[] changedTimeIndex = {-1};
        int[] oldTimeIndex = {-1};
        int[] changedTitleIndex = {-1};
        int[] oldTitleIndex = {-1};

        JobState[] changedJobState = {JobState.JOB_STATE_HELD};
        JobState[] oldJobState = {JobState.JOB_STATE_HELD};

        if (attributes.has(FIERY_JOBATTR_STATUS_KEY)) {
          String status = attributes.getString(FIERY_JOBATTR_STATUS_KEY);

          // Every requested attribute of the event, the status too, is stored first, so the
          // re-listing below reads the new time and title and the trackers the new flags.
          Iterator<?> statusKeys = attributes.keys();
          while (statusKeys.hasNext()) {
            String key = (String) statusKeys.next();
            if (getJobAttributes().contains(key)) {
              synchronized (mJobsDB) {
                ((JSONObject) mJobsDB.get(jobId)).put(key, attributes.isNull(key) ? null : attributes.getString(key));
              }
            }
          }

          // The lists are still unchanged here, so getJobStateId gives the state the job was
          // listed under before this event.
          changedJobState[0] = getJobState(status);
          boolean exist = getJobStateId(jobId, oldJobState);

          if (exist && changedJobState[0] == oldJobState[0]) { // New state is the same as the old state
            int timeIndex = getJobIndexTimeSort(jobId, changedJobState[0]);
            int titleIndex = getJobIndexTitleSort(jobId, changedJobState[0]);

            // The lists are not touched here; only a change notification is posted.
            postJobNotificationUserInfo("JobEventChanged", "ChangedRaster", changedJobState[0], timeIndex, titleIndex);
          } else {
            // The job moves rows: removal reports a deletion at the old rows, and addJobStateId
            // sorts and reports the new rows. A job unlisted before, or one whose new status
            // cannot be listed, skips the matching notification.
            removeJobStateId(jobId, oldJobState, oldTimeIndex, oldTitleIndex);
            if (oldTimeIndex[0] != -1) {
              postJobNotificationUserInfo("JobEventDeleted", null, oldJobState[0], oldTimeIndex[0], oldTitleIndex[0]);
            }

            isChangeStateOk = addJobStateId(jobId, status, changedJobState, changedTimeIndex, changedTitleIndex);
            if (changedTimeIndex[0] != -1) {
              postJobNotificationUserInfo("JOBEventNew", null, changedJobState[0], changedTimeIndex[0], changedTitleIndex[0]);
            }
          }

          // Set whatever the move gave, so the tracker checks below always run after a status
          // change.
          isChangeStateOk = true;
        } else {
          // Without a status the job keeps its state, and each requested key is stored and
          // announced on its own.
          Iterator<?> keys = attributes.keys();
          while (keys.hasNext()) {
            String key = (String) keys.next();
            if (getJobAttributes().contains(key)) {
              String value = null;

              if (!attributes.isNull(key)) {
                value = attributes.getString(key);
              }
              synchronized (mJobsDB) {
                ((JSONObject) mJobsDB.get(jobId)).put(key, value);
              }

              if (getJobStateId(jobId, oldJobState)) {
                int timeIndex = getJobIndexTimeSort(jobId, oldJobState[0]);
                int titleIndex = getJobIndexTitleSort(jobId, oldJobState[0]);

                boolean isChanged = false;
                // Only the key that feeds the state's time order needs a re-sort: queue index for
                // waiting jobs, and the done-printing timestamp for printed jobs.
                isChanged = (key.equals(FIERY_JOBATTR_QUEUE_INDEX_KEY) ? oldJobState[0] == JobState.JOB_STATE_WAITING_TO_RIP ||
                                        oldJobState[0] == JobState.JOB_STATE_WAITING_TO_PRINT :
                                key.equals(FIERY_JOBATTR_TIMESTAMP_DONE_PRINTING_KEY) ? oldJobState[0] == JobState.JOB_STATE_PRINTED : false);
                if (isChanged) {
                  int[] newIndex = { -1 };
                  // The sort key is built from the stored job as when it was listed, not taken raw.
                  String[] time = {""};
                  String[] title = {""};
                  getTimeAndTitle(jobId, oldJobState[0], time, title);
                  changeJobStateIdTimeSort(jobId, time[0], oldJobState[0], timeIndex, newIndex);
                  // A move is posted as a deletion at the old row and an addition at the new one;
                  // an unchanged row posts nothing. The title row is passed unchanged because only
                  // the time list was re-sorted.
                  if (newIndex[0] != -1 && newIndex[0] != timeIndex) {
                    postJobNotificationUserInfo("JobEventDeleted", null, oldJobState[0], timeIndex, titleIndex);
                    postJobNotificationUserInfo("JOBEventNew", null, oldJobState[0], newIndex[0], titleIndex);
                  }

                }
                else if (key.equals(FIERY_JOBATTR_TITLE_KEY)) {
                  int[] newTitleIndex = {-1};
                  // Both lists are re-sorted, and the move is posted whenever the job is found,
                  // even when its rows did not change.
                  changeJobStateIdTitleSort(jobId, value, oldJobState[0], titleIndex, newTitleIndex);

                  if (newTitleIndex[0] != -1) {
                    int newTimeIndex = getJobIndexTimeSort(jobId, oldJobState[0]);

                    postJobNotificationUserInfo("JobEventDeleted", null, oldJobState[0], timeIndex, titleIndex);
                    postJobNotificationUserInfo("JOBEventNew", null, oldJobState[0], newTimeIndex, newTitleIndex[0]);
                  }
                }
                else {
                  // Any other key posts a plain change, with the ChangedError subtype when the key
                  // is "error".
                  if (key.equals(FIERY_JOBATTR_ERROR_KEY)) {
                    postJobNotificationUserInfo("JobEventChanged", "ChangedError", oldJobState[0], timeIndex, titleIndex);
                  }
                  else {
                    postJobNotificationUserInfo("JobEventChanged", null, oldJobState[0], timeIndex, titleIndex);
                  }
                }
              }

              isChangeStateOk = true;
            }
          }
        }

        // After any accepted change, the ripping and printing trackers are matched to the stored
        // job. oldTimeIndex and changedTimeIndex stay -1 unless the status branch ran, and -1 suppresses
        // the list notification.
        if (isChangeStateOk && mJobsDB.has(jobId)) {
          JSONObject job = (JSONObject) mJobsDB.get(jobId);
          String isRipping = null;
          // A job with "is ripping?" set to "yes" becomes the ripping job only while none is
          // tracked.
          if (job.has(FIERY_JOBATTR_IS_RIPPING_KEY)) {
            isRipping = job.getString(FIERY_JOBATTR_IS_RIPPING_KEY);
            if (mJobRippingId == null) {
              if (isRipping.equals("yes")) {
                mJobRippingId = jobId;
                postJobNotificationUserInfoForPrintingRippingStateChanges(jobId, "JOBEventNew", JobState.JOB_STATE_RIPPING, 0, 0);
              }
            }
          }
          if (job.has(FIERY_JOBATTR_STATUS_KEY)) {
            String jobStatus = job.getString(FIERY_JOBATTR_STATUS_KEY);
            if (mJobRippingId != null) {
              if (mJobRippingId.equals(jobId)) {
                // The ripping job is released once its status has left ripping and either "is
                // ripping?" is "no" or the job was canceled; without an "is ripping?" value it
                // stays tracked.
                if (!jobStatus.equals(FIERY_JOBATTR_STATUS_RIPPING)) {
                  String canceled = "";
                  canceled = job.has(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY) ? job.getString(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY) : canceled;

                  if (isRipping != null && (isRipping.equals("no") || canceled.equals("yes"))) {
                    mJobRippingId = null;
                    postJobNotificationUserInfoForPrintingRippingStateChanges(jobId, "JobEventDeleted", JobState.JOB_STATE_RIPPING, 0, 0);
                  }
                }
              }
            }

            synchronized(mJobPrintingIds) {
              // The printing list follows the stored status: a job leaving printing is removed,
              // and a job entering it is added with the pause mark recomputed. Example: [A, B]
              // with A paused and B finishing leaves [A] and no pause mark, so getPrintingId
              // returns A.
              if (mJobPrintingIds.contains(jobId)) {
                if (!jobStatus.equals(FIERY_JOBATTR_STATUS_PRINTING)) {
                  mJobPrintingIds.remove(jobId);
                  postJobNotificationUserInfoForPrintingRippingStateChanges(jobId, "JobEventDeleted", JobState.JOB_STATE_PRINTING, oldTimeIndex[0], oldTitleIndex[0]);

                  if (mJobPrintingIds.size() == 1) {
                    mJobPausePrintingId = null;
                  }
                }
              }
              if (!mJobPrintingIds.contains(jobId)) {
                if (jobStatus.equals(FIERY_JOBATTR_STATUS_PRINTING)) {
                  mJobPrintingIds.add(jobId);
                  setPausePrintingJobId(jobId);
                  postJobNotificationUserInfoForPrintingRippingStateChanges(jobId, "JOBEventNew", JobState.JOB_STATE_PRINTING, changedTimeIndex[0], changedTitleIndex[0]);
                }
              }
            }
          }
        }
      } else if (type.equals(FIERY_EVENT_JOB_TYPE_RIP_PROGRESS)) {
        // A rip progress event for another job makes it the ripping job. The previous one is first
        // announced as gone with a titleless map, which clears the stored rip progress, and then
        // the new one is announced.
        if (mJobRippingId == null || !mJobRippingId.equals(jobId)) {
          if (mJobRippingId != null) {
            postJobNotificationUserInfoForPrintingRippingStateChanges(jobId, "JobEventDeleted", JobState.JOB_STATE_RIPPING, 0, 0);
          }
          mJobRippingId = jobId;
          postJobNotificationUserInfoForPrintingRippingStateChanges(jobId, "JOBEventNew", JobState.JOB_STATE_RIPPING, 0, 0);
        }
      } else if (type.equals(FIERY_EVENT_JOB_TYPE_PAGE_PRINTED)) {
        // A printed page marks the job as printing even if no status change was seen. Its rows are
        // looked up under the printing state, which gives -1, and so no list notification, when it
        // is not listed there.
        synchronized(mJobPrintingIds) {
          if (!mJobPrintingIds.contains(jobId)) {
            mJobPrintingIds.add(jobId);
            setPausePrintingJobId(jobId);
            int timeIndex = getJobIndexTimeSort(jobId, JobState.JOB_STATE_PRINTING);
            int titleIndex = getJobIndexTitleSort(jobId, JobState.JOB_STATE_PRINTING);
            postJobNotificationUserInfoForPrintingRippingStateChanges(jobId, "JOBEventNew", JobState.JOB_STATE_PRINTING, timeIndex, titleIndex);
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    finally {
      mLock.unlock();
    }
  }

  /**
   * Turns a progress event into a progress map and broadcasts it, without taking mLock. Its types
   * "rip-progress" and "print-progress" and its "job_id" key differ from the names
   * updateJobMessage reads.
   */
  public void updateJobProgressMessage(JSONObject incomingMsg) {
    String type;
    try {
      type = incomingMsg.getString(FIERY_EVENT_JOB_TYPE_KEY);

      if (type.equals("rip-progress")) {
        String jobId = incomingMsg.getString("job_id");
        String title = incomingMsg.has("title") ? incomingMsg.getString("title") : getTitle(jobId);

        // Progress is dropped unless the stored job is ripping or printing and not canceled.
        if (!isRipping(jobId)) {
          return;
        }

        String recordCount[] = {null};
        String recordRipping[] = {null};

        // Stored record counts take priority. When they are missing or not positive, the event's
        // page counts are used, with the page-range count overriding the total and the record
        // counts as a last fallback.
        getRippingRecordsInfo(jobId, recordCount, recordRipping);

        if (recordCount[0] == null || Integer.parseInt(recordCount[0]) <= 0) {
          recordRipping[0] = getJobAttrAsString(incomingMsg, "pages ripped");
          recordCount[0] = getJobAttrAsString(incomingMsg, "pages");
          int pagesInRange = getPagesInRange(jobId);
          if (pagesInRange > 0) {
            recordCount[0] = String.format("%d", pagesInRange);
          }
          if (recordCount[0] == null && recordRipping[0] == null) {
            recordRipping[0] = getJobAttrAsString(incomingMsg, "records ripped");
            recordCount[0] = getJobAttrAsString(incomingMsg, "records");
          }

          // Without any total there is nothing to report.
          if (recordCount[0] == null) {
            return;
          }

          // With a total but no current count, the job is taken as fully ripped, and a current
          // count above the total is capped. Example: 12 ripped of 10 becomes 10.
          recordRipping[0] = recordRipping[0] != null ? recordRipping[0] : recordCount[0];

          if (Integer.parseInt(recordRipping[0]) > Integer.parseInt(recordCount[0])) {
            recordRipping[0] = recordCount[0];
          }

          if (Integer.parseInt(recordCount[0]) < 1) {
            return;
          }
        }

        // Only the stored-record path can reach here without a current count, which then reads as
        // 0.
        recordRipping[0] = recordRipping[0] != null ? recordRipping[0] : "0";
        HashMap<String, String> ripProgressInfo = new HashMap<>(6);
        ripProgressInfo.put("ip", mIp);
        ripProgressInfo.put("title", title);
        ripProgressInfo.put("current", recordRipping[0]);
        ripProgressInfo.put("total", recordCount[0]);

        int recordRippingInt = Integer.parseInt(recordRipping[0]);
        int recordCountInt = Integer.parseInt(recordCount[0]);
        int ripProgressInt = 0;
        if (recordCountInt > 0) {
          // Integer percent. Example: 3 of 8 gives 300/8 = 37.
          ripProgressInt = recordRippingInt * 100/recordCountInt;
        }
        ripProgressInfo.put("progress", String.format("%d", ripProgressInt));

        // The estimate is records left times 60 divided by "rip ppm", at least 1; a rate of 0 or
        // less gives 1. Example: 10 left at 20 give 30.
        String ripPPM = getJobAttrAsString(incomingMsg, "rip ppm");
        if (ripPPM != null) {
          int iPPM = Integer.parseInt(ripPPM);
          int estimateMinutes = 1;
          if (iPPM > 0) {
            estimateMinutes = (recordCountInt - recordRippingInt)*60/iPPM;
          }
          estimateMinutes = estimateMinutes < 1 ? 1 : estimateMinutes;
          ripProgressInfo.put("estimate time", String.format("%d", estimateMinutes));
        }
        postJobProgressRipNotification(ripProgressInfo);
      }
      else if (type.equals("print-progress")) {
        String jobId = incomingMsg.getString("job_id");
        String title = incomingMsg.has("title") ? incomingMsg.getString("title") : getTitle(jobId);

        if (!isPrinting(jobId)) {
          return;
        }

        String sheetsPrinted = getJobAttrAsString(incomingMsg, "sheets printed");
        String sheetsCount = getJobAttrAsString(incomingMsg, "sheets");

        String printPPMStr = getJobAttrAsString(incomingMsg, "print ppm");
        int printPPM =  printPPMStr != null ? Integer.parseInt(printPPMStr) : 0;

        // printingAttributes has no "current" key, so the sheets printed value survives putAll. A
        // null map means the job is the paused one or unknown, and nothing is posted.
        HashMap<String,String> printingAttributes = getPrintingAttributes(jobId, printPPM);
        if (printingAttributes != null) {
          HashMap<String, String> printProgressInfo = new HashMap<>(8);
          printProgressInfo.put("ip", mIp);
          printProgressInfo.put("title", title);
          printProgressInfo.put("current", sheetsPrinted);

          printProgressInfo.putAll(printingAttributes);

          postJobProgressPrintNotification(printProgressInfo);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Counts the pages the job's EFPageRange selects, cached for the last id asked. Example:
   * "1-3,5,8-9" gives 3 + 1 + 2 = 6, and with 7 pages "Odd" gives 4 and "Even" 3. An unknown id
   * gives 0 without touching the cache; no range gives 0, which callers treat as no range.
   */
  private int getPagesInRange(String jobId) {
    int pages = 0;

    if (jobId.equals(mPagesInPageRangeJobId)) {
      return mPagesInPageRange;
    }

    if (!mJobsDB.has(jobId)) {
      return pages;
    }

    // The cache is claimed before counting, so a job whose range cannot be read stays cached at 0.
    mPagesInPageRange = 0;
    mPagesInPageRangeJobId = jobId;

    JSONObject job = null;
    try {
      job = (JSONObject) mJobsDB.get(jobId);
      if (job.has(FIERY_JOBATTR_EF_PAGE_RANGE_KEY)) {
        String pageRange = job.getString(FIERY_JOBATTR_EF_PAGE_RANGE_KEY);
        if (pageRange.equals("All")) {
          pages = getPages(jobId);
        }
        else if (pageRange.equals("Even")) {
          pages = getPages(jobId)/2;
        }
        else if (pageRange.equals("Odd")) {
          pages = getPages(jobId);
          if (pages%2 != 0) {
            pages = pages/2 + 1;
          }
          else {
            pages = pages/2;
          }
        }
        else {
          String[] ranges = pageRange.split("\\,");
          for (int i = 0; i < ranges.length; i++) {
            String[] range = ranges[i].split("\\-");
            if (range.length > 1) {
              pages += Integer.parseInt(range[1]) - Integer.parseInt(range[0]) + 1;
            }
            else {
              pages++;
            }
          }
        }
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    mPagesInPageRange = pages;

    return pages;
  }

  /**
   * Reads "num pages" as an int: 0 for an unknown job or a missing attribute, and "-1" passes
   * through as -1.
   */
  public int getPages(String jobId) {
    int pages = 0;

    synchronized (mJobsDB) {
      if (mJobsDB.has(jobId)) {
        try {
          JSONObject job = (JSONObject) mJobsDB.get(jobId);
          if (job.has(FIERY_JOBATTR_NUMPAGES_KEY)) {
            pages = Integer.parseInt(job.getString(FIERY_JOBATTR_NUMPAGES_KEY));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return pages;
  }

  /**
   * Posts a list row change only after the store is ready, and never for printing or ripping,
   * whose rows come from the trackers and are announced by
   * postJobNotificationUserInfoForPrintingRippingStateChanges. Returns whether it posted.
   */
  private boolean postJobNotificationUserInfo(String type, String subtype, JobState jobState, int timeIndex, int titleIndex) {

    if (!mJobsDBReady) {
      return false;
    }

    if (jobState.equals(JobState.JOB_STATE_PRINTING) || jobState.equals(JobState.JOB_STATE_RIPPING)) {
      return false;
    }

    HashMap<String,Object> userInfo = getUserInfo(type, jobState, timeIndex, titleIndex);
    if (subtype != null) {
      userInfo.put("subtype", subtype);
    }

    postJobNotification(userInfo);
    
    return true;
  }

  /**
   * Announces a job entering or leaving printing or ripping. Only "JOBEventNew" carries a title.
   * Any other type sends a map without one, and postJobProgress*Notification then clears the
   * stored progress. The list notification is sent directly, skipping the printing and ripping
   * filter, and only when timeIndex is not -1.
   */
  private boolean postJobNotificationUserInfoForPrintingRippingStateChanges(String jobId, String type, JobState jobState, int timeIndex, int titleIndex) {
    if (!mJobsDBReady) {
      return false;
    }

    HashMap<String,String> progressInfo = new HashMap<>(2);

    if (jobState == JobState.JOB_STATE_PRINTING) {
      progressInfo.put("ip", mIp);

      if (type.equals("JOBEventNew")) {
        progressInfo.put("title", getTitle(jobId));
      }

      // The progress map goes out twice: as a progress broadcast, which also updates
      // mPrintProgress, and as JOB_PRINT_NOTIFICATION.
      postJobProgressPrintNotification(progressInfo);
      Intent intent = new Intent("JOB_PRINT_NOTIFICATION");
      intent.putExtra("JOB_PRINT_NOTIFICATION", progressInfo);
      LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }
    else {
      progressInfo.put("ip", mIp);

      if (type.equals("JOBEventNew")) {
        progressInfo.put("title", getTitle(jobId));
      }

      postJobProgressRipNotification(progressInfo);
      Intent intent = new Intent("JOB_RIP_NOTIFICATION");
      intent.putExtra("JOB_RIP_NOTIFICATION", progressInfo);
      LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    if (timeIndex != -1) {
      HashMap<String, Object> userInfo = getUserInfo(type, jobState, timeIndex, titleIndex);
      postJobNotification(userInfo);
    }

    return true;
  }

  /**
   * Sent through LocalBroadcastManager, so only receivers inside this app see the row change.
   */
  private void postJobNotification(HashMap<String, Object> userInfo) {
    Intent intent = new Intent("JOB_NOTIFICATION");
    intent.putExtra("JOB_NOTIFICATION", userInfo);
    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
  }
  
  /**
   * A titled map is merged into the stored one, so keys from earlier maps persist; a map without a
   * title drops the stored progress. The broadcast carries only the new map.
   */
  private void postJobProgressPrintNotification(HashMap<String, String> userInfo) {
    if (mPrintProgress == null) {
      mPrintProgress = new HashMap<>();
    }
    synchronized (mPrintProgress) {
      if (!userInfo.containsKey("title")) {
        mPrintProgress = null;
      } else {
        mPrintProgress.putAll(userInfo);
      }
    }

    Intent intent = new Intent("JOB_PROGRESS_PRINT_NOTIFICATION");
    intent.putExtra("JOB_PROGRESS_PRINT_NOTIFICATION", userInfo);
    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
  }

  private void postJobProgressRipNotification(HashMap<String, String> userInfo) {
    if (mRipProgress == null) {
      mRipProgress = new HashMap<>();
    }
    synchronized (mRipProgress) {
      if (!userInfo.containsKey("title")) {
        mRipProgress = null;
      } else {
        mRipProgress.putAll(userInfo);
      }
    }

    Intent intent = new Intent("JOB_PROGRESS_RIP_NOTIFICATION");
    intent.putExtra("JOB_PROGRESS_RIP_NOTIFICATION", userInfo);
    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
  }

  /**
   * The map every row notification carries: server address, state, event type, and the rows in the
   * time and title orders.
   */
  private HashMap<String, Object> getUserInfo(String type, JobState jobState, int timeIndex, int titleIndex) {
    HashMap<String,Object> userInfo = new HashMap<>();

    userInfo.put("ip", mIp);
    userInfo.put("state", jobState);
    userInfo.put("type", type);
    userInfo.put("timeindex", timeIndex);
    userInfo.put("titleindex", titleIndex);

    return userInfo;
  }

  /**
   * Filled once on first use. The order here is the key order of the listing request, and the list
   * also filters which event attributes are stored.
   */
  private static List<String> getJobAttributes() {
    if (mJobAttribtues.size() == 0) {

      mJobAttribtues.add(FIERY_JOBATTR_ID_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_TITLE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_STATUS_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_NUMPAGES_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_MOST_RECENT_PAGE_PRINTED_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_TOTAL_PAGES_PRINTED_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_NUMCOPIES_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_CURRENT_PAGE_COPIES_PRINTED_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_TIME_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_TIMESTAMP_DONE_PRINTING_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_QUEUE_INDEX_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_PDL_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_HAS_BEEN_CANCELLED_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_IS_RIPPING_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_IS_PRINTING_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_ERROR_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_PRESET_NAME_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_PRESET_TIMESTAMP_MODIFIED_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_HAS_DISK_RASTER_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_EF_PRINT_SIZE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_CUSTOM_PRINT_SIZE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_PAGE_SIZE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_CUSTOM_PAGE_SIZE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_MEDIA_SIZE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_EF_MEDIA_TYPE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_EF_MEDIA_WEIGHT_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_EF_PCMID_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_EF_PCNAME_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_CSIATOM_ERRORFLAGS_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_CSIATOM_ERRORFLAGS_SUBERROR_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_EF_PAGE_RANGE_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_RECORD_COUNT_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_RECORD_RIPPING_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_EF_CREATEMASTER_KEY);
      mJobAttribtues.add(FIERY_JOBATTR_USERNAME_KEY);

      mJobAttribtues.add(FIERY_JOBATTR_SIZE_KEY);
    }

    return mJobAttribtues;
  }
}
