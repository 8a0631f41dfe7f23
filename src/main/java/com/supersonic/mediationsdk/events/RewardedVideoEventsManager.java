/*
 * Collects rewarded-video events in memory and tags each one with a session depth and the current
 * placement. It then either backs them up to database storage under "RV" or sends the local and
 * stored events together, formatted by the current formatter, to the events server. log() is the
 * entry point, but it only accumulates events in memory until start() has created the storage.
 * mEventsSendInProgress keeps sends from overlapping. A send's result callback either clears
 * stored rows using a timestamp read before the send, or saves the unsent local batch back to
 * storage.
 */
package com.supersonic.mediationsdk.events;

import android.content.Context;
import android.text.TextUtils;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.eventsmodule.EventsSender;
import com.supersonic.eventsmodule.IEventsManager;
import com.supersonic.eventsmodule.IEventsSenderResultListener;
import com.supersonic.mediationsdk.sdk.GeneralProperties;
import com.supersonic.mediationsdk.utils.GeneralPropertiesWorker;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoEventsManager extends BaseEventsManager implements IEventsManager{

	/**
	 * Created lazily by getInstance() without storage; start() later attaches storage to this same
	 * object.
	 */
	private static RewardedVideoEventsManager sInstance;

	private DataBaseEventsStorage mDbStorage;
	private ArrayList<EventData> mLocalEvents;
	/**
	 * Compared against mMaxNumberOfEvents to force a send; after a successful send it is
	 * recomputed as stored rows plus pending local events.
	 */
	private int mTotalEvents;
	/**
	 * Starts at 1 and rises after each event 6 from the "Mediation" provider, so that event itself
	 * still carries the old depth.
	 */
	private int mSessionDepth;
	private String mCurrentPlacement;
	private String mFormatterType;

	private final String DEFAULT_EVENTS_URL = "https://outcome.example/mediation/";

	private AbstractEventsFormatter mFormatter;
	private boolean mIsEventsEnabled = true;
	private int mMaxNumberOfEvents = 100;
	private int mBackupThreshold = 1;  // number of local events that triggers a save to the database
	/**
	 * While set, a triggered send does nothing and no backup happens either, so new events stay in
	 * mLocalEvents until a later trigger.
	 */
	private boolean mEventsSendInProgress = false;

	public static RewardedVideoEventsManager getInstance(){
		if(sInstance == null){
			sInstance = new RewardedVideoEventsManager();
		}

		return sInstance;
	}

	private RewardedVideoEventsManager(){
		initState();
	}

	private void initState(){
		mSessionDepth = 1;
		mLocalEvents = new ArrayList<EventData>();
		mTotalEvents = 0;
		mCurrentPlacement = "";
		// Starts with the "outcome" formatter; start() or setFormatterType() may replace it.
		mFormatter = EventsFormatterFactory.getFormatter("outcome", 1);
	}

	private RewardedVideoEventsManager(Context context){
		initState();
		mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);
	}

	private void setCurrentPlacement(String placement){
		// Null and empty both reset the placement, so later events are no longer tagged with one.
		if(TextUtils.isEmpty(placement)){
			mCurrentPlacement = "";
		} else {
			mCurrentPlacement = placement;
		}
	}

	private boolean shouldBackupEventsToDb(ArrayList<EventData> events){
		// With the default threshold of 1, every logged event that does not trigger a send flushes
		// the whole local list to the database.
		return (events != null && events.size() >= mBackupThreshold);
	}

	// send on event 14, on events 6/1/15 of the mediation provider, or when too many events were collected
	private boolean shouldSendEvents(EventData event){
		// mTotalEvents is already incremented when this runs, so with a maximum of 100 the 100th
		// event triggers a send whatever its id.
		return ((event.getEventId() == 14) ||
			    ((event.getEventId() == 6 ||
				 event.getEventId() == 1 ||
				 event.getEventId() == 15) &&
				"Mediation".equals(getProviderNameForEvent(event))) ||
				 (mTotalEvents >= mMaxNumberOfEvents));
	}

	private void verifyCurrentFormatter(String formatterType){

		// A new formatter is built only when the type differs.
		if(!mFormatter.getFormatterType().equals(formatterType)){
			mFormatter = EventsFormatterFactory.getFormatter(formatterType, 1);
		}
    }

	@Override
	public synchronized void log(EventData event) {
		if(event == null || !mIsEventsEnabled){
			return;
		}
			
		// Depth is attached before any send or backup decision, so every stored event carries it.
		event.addToAdditionalData("sessionDepth", mSessionDepth);

		// add placement name
		if(event.getEventId() == 2 ||
			event.getEventId() == 10){
			// Events 2 and 10 set the current placement from their own data; optString gives ""
			// when the key is absent, and a parse failure leaves null, and both clear the
			// placement.
			String placement = null;
			try {
				JSONObject additionalData = new JSONObject(event.getAdditionalData());
				placement = additionalData.optString("placement");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			setCurrentPlacement(placement);

		} else if(!TextUtils.isEmpty(mCurrentPlacement)){
			// Other events inherit the placement from the last event 2 or 10.
			event.addToAdditionalData("placement", mCurrentPlacement);
		}

		// add event to event list
		mLocalEvents.add(event);
		// Counted even without storage, so the count grows until a send recomputes it.
		mTotalEvents++;

		if(mDbStorage != null) {

			// check if we need to send events
			if(shouldSendEvents(event)){

				if(!mEventsSendInProgress) {
					// Copying lets events logged during the send go into the emptied list, and
					// keeps this batch for re-saving if the send fails.
					final ArrayList<EventData> localEventsToSend = new ArrayList<EventData>(mLocalEvents);
					mLocalEvents.clear();
					// Read before loading and passed to clearEvents on success.
					final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");
					ArrayList<EventData> bulkEventsList = mDbStorage.loadEvents("RV");
					ArrayList<EventData> allEventsList = new ArrayList<EventData>(localEventsToSend);
					allEventsList.addAll(bulkEventsList);

					// re-verify that not all events were removed 
					if (allEventsList.size() > 0) {

						// Set only once there is something to send, so an empty set never blocks
						// later sends.
						mEventsSendInProgress = true;
						
						String formattedEvent = mFormatter.format(allEventsList, GeneralProperties.getProperties().toJSON());
						EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
							@Override
							public void onEventsSenderResult(boolean result) {
								if (result) {
									mDbStorage.clearEvents("RV", latestEventTimestamp);

									// re-calculate number of remaining events
									ArrayList<EventData> bulkEventsList = mDbStorage.loadEvents("RV");
									mTotalEvents = bulkEventsList.size() + mLocalEvents.size();
								} else {
									// Stored rows were not cleared, so only the local batch needs
									// saving back.
									mDbStorage.saveEvents(localEventsToSend, "RV");
								}
								mEventsSendInProgress = false;
							}
						});
						eventsSender.execute(formattedEvent, sInstance.mFormatter.getEventsServerUrl());
					}
				}

			} else if(shouldBackupEventsToDb(mLocalEvents)){
				// Backup path: the local list moves to the database and is emptied, while
				// mTotalEvents keeps counting it.
				mDbStorage.saveEvents(mLocalEvents, "RV");
				mLocalEvents.clear();
			}
		}

		// Checked after the event is stored, so the depth increase applies from the next event on.
		if(event.getEventId() == 6 &&
		   "Mediation".equals(getProviderNameForEvent(event))){
			mSessionDepth++;
		}
	}

	@Override
	public void setBackupThreshold(int backupThreshold) {
		// Zero or negative values are ignored and the current threshold is kept.
		if(backupThreshold <= 0){
			return;
		}
		mBackupThreshold = backupThreshold;
	}

	@Override
	public void setEventsUrl(String eventsUrl, Context context) {
		if(!TextUtils.isEmpty(eventsUrl)) {

			if (mFormatter != null){
				mFormatter.setEventsServerUrl(eventsUrl);
			}
			// Persisted so start() picks it up as the saved URL next time.
			SupersonicUtils.saveDefaultRVEventsURL(context, eventsUrl);
		}

	}

	@Override
	public void setFormatterType(String formatterType, Context context) {
		if(!TextUtils.isEmpty(formatterType)) {
			mFormatterType = formatterType;
			SupersonicUtils.saveDefaultRVEventsFormatterType(context, formatterType);
			verifyCurrentFormatter(formatterType);
		}
	}

	@Override
	public void setIsEventsEnabled(boolean enable) {
		mIsEventsEnabled = enable;
	}

	@Override
	public void setMaxNumberOfEvents(int maxNumberOfEvents) {
		if(maxNumberOfEvents <= 0){
			return;
		}
		mMaxNumberOfEvents = maxNumberOfEvents;
	}

	/**
	 * Loads the saved formatter type and URL, creates the storage once, and resends any stored
	 * backlog the first time.
	 */
	public synchronized void start(final Context context) {

		if(sInstance == null){
			sInstance = new RewardedVideoEventsManager(context);
		}

		// get formatter type and verify that we use the right formatter
		mFormatterType = SupersonicUtils.getDefaultRVEventsFormatterType(context, "outcome");
		// Falls back to "outcome" when no formatter type has been saved.
		verifyCurrentFormatter(mFormatterType);

		// set the url if we already have one saved, else the default one
		String defaultEventsUrl = SupersonicUtils.getDefaultRVEventsURL(context, DEFAULT_EVENTS_URL);
		// Uses the saved URL, or DEFAULT_EVENTS_URL if none exists.
		sInstance.mFormatter.setEventsServerUrl(defaultEventsUrl);

		// if mDbStorage is null we never started
		if(sInstance.mDbStorage == null) {
			// Because storage is created only once, later calls skip the backlog resend.
			sInstance.mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db", 5);

			if (!mEventsSendInProgress) {
				JSONObject generalProperties = SupersonicUtils.getGeneralProperties(context);

				// Read before loading; on success, rows are cleared using this value.
				final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");
				ArrayList<EventData> unsentEvents = sInstance.mDbStorage.loadEvents("RV");


				if (unsentEvents.size() > 0) {

					mEventsSendInProgress = true;
					if (sInstance.mFormatter == null) {
						sInstance.mFormatter = EventsFormatterFactory.getFormatter(mFormatterType, 1);
					}
					String formattedEvent = sInstance.mFormatter.format(unsentEvents, generalProperties);

					EventsSender eventsSender = new EventsSender(new IEventsSenderResultListener() {
						@Override
						public void onEventsSenderResult(boolean result) {
							if (result) {
								// On failure nothing is cleared, so these rows stay stored for the
								// next send from log().
								mDbStorage.clearEvents("RV",
										latestEventTimestamp);
							}
							mEventsSendInProgress = false;
						}
					});
					eventsSender.execute(formattedEvent, sInstance.mFormatter.getEventsServerUrl());

				}
			}
		}

		// Posted on every call, not only the first.
		SuperLooper.getLooper().post(new GeneralPropertiesWorker(context));
	}
}
