/*
 * Runs a branching chat story. The script is read from assets, split into named waypoints, and
 * each triggered waypoint becomes a list of timed notifications appended to the player's sequence.
 * triggerWayPoint checks that the trigger is allowed and calls parseWayPoint, which reads the
 * waypoint's macros (if/else, set, display, delay, links, text lines) against the player's
 * variables; it then adds choice nodes and reminders, schedules them and saves. Progress is held
 * in playerData, which must be supplied through initWithSaveFile before most methods run, because
 * they read it directly. A compact list of decisions and their random seeds is shared with paired
 * devices through the Wearable data layer, and this list is used again to rewind, replay or change
 * language.
 */
package com.tordazo.lifelineengine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class StoryData implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * A single-thread executor shared by all instances; save() queues its file write here, so
     * saves run one after another in the order they were requested.
     */
    static Executor executor;
    /**
     * Localized text keyed by name, loaded from strings_<language>.xml by loadFromFile and read
     * through lookUpWord.
     */
    public HashMap localizedStrings;
    public PlayerData playerData;
    Context context;
    /**
     * Maps each generated category name (lifeline0, lifeline1, ...) to the two Actions parsed from
     * one choice line; it is rebuilt on every parse.
     */
    HashMap<String, List<Action>> mCategoriesDict;
    List<String> mCategories;
    /**
     * Waypoint name to its script pieces; parse splits lines so that most macros sit alone in
     * their own piece.
     */
    HashMap<String, List<String>> wayPoints;

    String TEMP_SAVE = "temp_save";
    private boolean mLoaded = false;
    private String TAG = "StoryData";
    private static StoryData sSharedStoryData;
    private String mWearNodeID;

    /**
     * Set asynchronously in onConnected; while it is still null, every data item read there is
     * treated as written by this node.
     */
    String mLocalNodeId = null;

    public static final String SAVEFILE = "save.bin";


    public static Locale mLocale;

    /**
     * Reseeded with the trigger's seed in triggerWayPoint before parsing, so either() and random()
     * picks come out the same when a decision is replayed with its stored seed.
     */
    Random mGenerator;
    /**
     * The latest notification built by any parseWayPoint call, nested calls included; a category
     * macro attaches to it when its own call has not built one yet.
     */
    LifeLineNotification mCurrentLastNotification;
    /**
     * mCurrentWaypoint and mLastWaypoint are reassigned on every parseWayPoint call, nested ones
     * included; visited() counts nodes tagged with the first, and previous returns the second.
     */
    String mCurrentWaypoint;
    String mLastWaypoint;
    /**
     * Delay in seconds reached after the last text line parsed; a <<display>> caller continues
     * from this value after the nested waypoint returns.
     */
    double mCurrentDelay;
    /**
     * Holds the visited() result for the current parseWayPoint call; it is cleared at the start of
     * each call so the count is taken once per waypoint.
     */
    String mCachedVisited;
    public GoogleApiClient mGoogleApiClient;
    public final static String DONE = "done";
    public final static String GAMEOVER = "gameover";

    Logger answersLogger = null;

    /**
     * Callbacks that postDataLoaded runs; they are added and removed through
     * setDataCallbackListener and removeCallbackListener.
     */
    private ArrayList<DataLoadedCallbackListener> listener = new ArrayList<>();

    private String LIFELINE_STORY = "lifeline_story";

    NotificationSchedulerInterface notificationScheduler;
    EmailSenderInterface emailSenderInterface;
    AudioEngineInterface audioEngineInterface;

    /**
     * Matches two links separated by a pipe, each optionally wrapped in <<choice ...>>. For
     * "[[Yes|go_yes]] | [[No|go_no]]", group 1 is "Yes|go_yes" and group 2 is "No|go_no".
     */
    Pattern mRegexChoice = Pattern.compile("(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)[\\s]+\\|[\\s]+(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)");
    Pattern mRegexCategory = Pattern.compile("<<category (.+?)>>");
    Pattern mRegexSet = Pattern.compile("<<set (.+?)>>");
    Pattern mRegexDarken = Pattern.compile("<<darken (.+?)>>");
    Pattern mRegexIf = Pattern.compile("<<if (.+?)>>");
    Pattern mRegexElseIf = Pattern.compile("<<(?:elseif|else if) (.+?)>>");
    Pattern mRegexElse = Pattern.compile("<<else>>");
    Pattern mRegexEndIf = Pattern.compile("<<endif>>");
    Pattern mRegexLink = Pattern.compile("\\[\\[([^\\]]+)\\]\\]");
    Pattern mRegexDisplay = Pattern.compile("<<display \\\"?'?(.+?)\\\"?'?>>");
    Pattern mRegexComment = Pattern.compile("^(\\s*)\\/\\/(.+?)$");
    Pattern mRegexVariable = Pattern.compile("<<(\\$.+?)>>");
    Pattern mTokenRegex = Pattern.compile("(<<[^\\$][^>]+?>>)");
    Pattern mTokenTextInput = Pattern.compile("(<<(?!textinput)(?!print)[^\\$][^>]+?>>)");
    Pattern mRegexEither = Pattern.compile("^either\\((.+?)\\)$");
    Pattern mRegexPrintEither = Pattern.compile("<<print either \\((.+?)\\) >>");
    Pattern mRegexPrint = Pattern.compile("<<print (\\$.+?)>>");
    /**
     * Matches an inline delay link. For "[[delay 2m^Resting]]" the groups are "2", "m" and
     * "Resting"; getArrayOfMatches returns them at indexes 1 to 3.
     */
    Pattern mRegexDelay = Pattern.compile("\\[\\[delay (.+?)([m|s|h])\\^([^\\|]*)\\]\\]");
    /**
     * Sets the speaker of a text line; "<<d tay>>" gives "tay" as group 1.
     */
    Pattern mRegexD = Pattern.compile("<<d (.*)>>");
    Pattern mRegexEndD = Pattern.compile("<<endd>>");
    Pattern mRegexInternetCheck = Pattern.compile("<<netcheck>>");
    Pattern mRegexSendEmail = Pattern.compile("<<sendemail>>");

    public static final String TRUE = "true";
    public static final String FALSE = "false";

  /**
   * Creates the shared executor; getInstance calls this constructor only while no instance exists.
   */
  private StoryData () {
      executor = Executors.newSingleThreadExecutor();
  }

    /**
     * On the first call the instance is created, the saver service is started and init() asks it
     * to load the save file. Every call then stores the context it is given, so the most recent
     * caller's context is the one used afterwards.
     */
    static public StoryData getInstance(Context context) {
      if(sSharedStoryData == null) {
          sSharedStoryData = new StoryData();
          sSharedStoryData.context = context;
          Intent intent = new Intent(context, StorySaverService.class);
          context.startService(intent);
          sSharedStoryData.init();
      }

      sSharedStoryData.context = context;
      return sSharedStoryData;
    }

    public void init() {
        load();
  }

    /**
     * Order matters: the script and strings are loaded before the simple sequence is rebuilt from
     * the saved sequence, and before createNotificationChannel, which needs a localized string.
     * The Google API client is built only once and connected only when it is not connected;
     * onConnected then finishes the data load.
     */
    public void initWithSaveFile(PlayerData playerData) {
      this.playerData = playerData;
      this.loadFromFile(this.playerData.getLanguage());
      Log.d("JRS", "EXTRACTING SIMPLE SEQUENCE CALLED INIT");
      this.playerData.setSimpleSequence(extractSimpleSequence());

        if(this.playerData.getVariables() == null) {
            this.playerData.setVariables(new HashMap<String, Object>());
        }
        // Set up Google API Client.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient..");
        }

        createNotificationChannel();
    }

    /**
     * Runs work on the same queue as save(), creating the executor if the constructor has not run
     * yet.
     */
    public static void runWithExecutor(Runnable runnable) {
        if(executor == null)
            executor = Executors.newSingleThreadExecutor();

        executor.execute(runnable);
    }

    public void setLogger(Logger l) {
        answersLogger = l;
    }

      public void logEvent(String eventName) {
        if(answersLogger != null) {
            answersLogger.logCustomEvent(eventName);
        }
    }

    public void setNotificationScheduler(NotificationSchedulerInterface scheduler) {
        notificationScheduler = scheduler;
    }

    public void setEmailSenderInterface(EmailSenderInterface emailSenderInterface) {
        this.emailSenderInterface = emailSenderInterface;
    }

    /**
     * Clears the scheduler whatever argument is passed.
     */
    public void removeNotificationScheduler(NotificationSchedulerInterface scheduler) {
        notificationScheduler = null;
    }

    public void setAudioEngineListener(AudioEngineInterface audioEngineInterface) {
        this.audioEngineInterface = audioEngineInterface;
    }

    public void removeAudioEngineListener() {
        this.audioEngineInterface = null;
    }

    public void setDataCallbackListener(DataLoadedCallbackListener listener) {
        this.listener.add(listener);
    }

    public void removeCallbackListener(DataLoadedCallbackListener listener) {
      this.listener.remove(listener);
    }

    public boolean isDataLoaded() {
        return  mLoaded;
    }

    public String getPlayerLanguage(){
        return playerData.getLanguage();
    }

    /**
     * Does nothing when the language is unchanged. Otherwise the new language is saved first, and
     * changeLanguage then replays the story in it and sends it to other devices.
     */
    public void setLanguage(String language) {
        if(getPlayerLanguage().equals(language)) {
            return;
        }

        playerData.setLanguage(language);

        //This will save the language locally
        save();

        //This will change the language on all devices
        changeLanguage(language);
    }

    public boolean getMusicState() {
        return playerData.isMusicEnabled();
    }

    public boolean getSoundState() {
        return playerData.isSoundEnabled();
    }

    /**
     * This setter and the others below it save only when the value actually changes, so repeated
     * calls with the same value, such as settings arriving from another device, cause no extra
     * writes.
     */
    public void setSoundState(boolean enabled) {
        if(playerData.isSoundEnabled() != enabled) {
            playerData.setSoundEnabled(enabled);
            save();
        }
    }

    public void setMusicState(boolean enabled) {
        if(playerData.isMusicEnabled() != enabled) {
            playerData.setMusicEnabled(enabled);
            save();
        }
    }

    public boolean getRewindEnabled() {
        return playerData.isResetEnabled();
    }

    public void setRewindEnabled(boolean enabled) {
        if(playerData.isResetEnabled() != enabled) {
            playerData.setResetEnabled(enabled);
            save();
        }
    }

    public boolean getFastForwardEnabled() {
        return playerData.isFastForwardEnabled();
    }


    public void setFastState(boolean state) {
        if(state != playerData.isFastForward()) {
            playerData.setFastForward(state);
            save();
        }
    }

    public boolean getFastState() {
        return playerData.isFastForward();
    }

    public void setFastForwardEnabled(boolean enabled) {
        if(enabled != playerData.isFastForwardEnabled()) {
            playerData.setFastForwardEnabled(enabled);
            save();
        }
    }

    public boolean getInboxStyleNotifications() {
        return playerData.isInboxNotificationsEnabled();
    }

    public void setInboxStyleNotifications(boolean enabled) {
        if(enabled != playerData.isInboxNotificationsEnabled()) {
            playerData.setInboxNotificationsEnabled(enabled);
            save();
        }
    }

    public void setSuperFast(boolean enabled) {
        if(enabled != playerData.isSuperFast()) {
            playerData.setSuperFast(enabled);
            save();
        }
    }

    public boolean isSuperFast() {
        return playerData.isSuperFast();
    }

    public HashMap<String, Object> getVariables() {
        return playerData.getVariables();
    }

    public Object getVariable(String variableName) {
        return playerData.getVariable(variableName);
    }


    /**
     * Both files are named by the language code; for "en" these are strings_en.xml and
     * StoryData_en.txt. If the story file cannot be read, the waypoints parsed earlier are kept.
     */
    public void loadFromFile(String filename)   {
        localizedStrings  = Utils.readLanguageFileFromAssets("strings_" + filename + ".xml", context);
        List<String> lines = Utils.readFileFromAssets("StoryData_" + filename + ".txt", context);

        if(lines != null)
            parse(lines);
    }


    /**
     * The key must exist in the loaded strings, since its value is used directly. A literal
     * backslash followed by n in the stored text becomes a real line break.
     */
    public  String lookUpWord(String aKey) {
        String word = (String) localizedStrings.get(aKey);
        word = word.replace("\\n", "\n");
        return word;
    }

    /**
     * Works in one pass: a ":: " header starts a new waypoint, comment lines are dropped, and a
     * two-link choice line is replaced by a category macro whose actions go into mCategoriesDict.
     * Every other line is split at its macros and added to the current waypoint.
     */
    public void parse(List<String> lines) {

        wayPoints = new HashMap<>();
        mCategoriesDict = new HashMap<>();
        List<String> categories = new ArrayList<>();
        String currentWayPoint = null;
        Integer choiceCount = 0;

        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i);

            if (line.isEmpty()) {
                i++;
                continue;
            }

            com.android.killer.Log.LogStr(line);

            // Removes a leading byte-order mark, so that a header on the file's first line is
            // still recognised.
            if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                line = line.substring(1);
            }

            // Only the first word after ":: " names the waypoint; ":: Start [tag]" gives "Start".
            // A second header with the same name replaces the earlier list.
            if (line.length() > 3 && line.substring(0, 3).equalsIgnoreCase(":: ")) {
                String[] tokens = line.substring(3).trim().split(" ");
                currentWayPoint = tokens[0];
                wayPoints.put(currentWayPoint, new ArrayList<String>());
            }
            else {

                Matcher matcher = mRegexComment.matcher(line);
                // Lines that match the comment pattern are skipped entirely and never reach a
                // waypoint.
                if (matcher.find()) {

                }
                else {

                    //        Turn the choices into categories.
                    matcher = mRegexChoice.matcher(line);
                    if (matcher.find()) {

                        String[] choice1 = matcher.group(1).split("\\|");
                        String[] choice1RightSide = choice1[0].split("\\^");

                        String[] choice2 = matcher.group(2).split("\\|");
                        String[] choice2RightSide = choice2[0].split("\\^");

                        String identifier1 = choice1RightSide[0];
                        String identifier2 = choice2RightSide[0];

                        // The counter starts at zero on every parse, so a category's name depends
                        // only on the choice's position in the file.
                        String newCategory = "lifeline" + choiceCount;
                        choiceCount++;

                        Action a1;
                        Action a2;
                        List<Action> actionList = new ArrayList<>();

                          // Each link must contain a pipe. For "Run^Run fast|flee", the identifier
                          // is "Run", the third argument is "Run fast" (or the identifier again
                          // when there is no caret), and the fourth is the target "flee".
                          a1 = new Action(choice1[0], identifier1, choice1RightSide.length > 1 ? choice1RightSide[1] : choice1RightSide[0], choice1[1], false);
                          a2 = new Action(choice2[0], identifier2, choice2RightSide.length > 1 ? choice2RightSide[1] : choice2RightSide[0], choice2[1], false);

                        actionList.add(a1);
                        actionList.add(a2);

                        categories.add(newCategory);

                        mCategoriesDict.put(newCategory, actionList);

                        // The whole choice text is replaced by a category macro, so parseWayPoint
                        // sees only <<category lifelineN>>.
                        line = line.replace(matcher.group(), "<<category " + newCategory + ">>");

                    }

                    //Split everything if line has tokens on it
                    String[] tokens = line.replaceAll("(<<(?!textinput)(?!print)(?!d )[^\\$][^>]+?>>)", "\n$1\n").split("\n");



                    // Lines that come before the first header are discarded.
                    if (currentWayPoint != null) {
                        for (String s : tokens) {
                            // Empty pieces produced by splitting are dropped, unless the line gave
                            // only one piece.
                            if (tokens.length == 1 || s != null && s.length() > 0) {
                                wayPoints.get(currentWayPoint).add(s);
                            }
                        }
                    }
                }
            }
            i++;
        }

        mCategories = categories;
    }

    public void setTextInput(String input, String tag) {
       setTextInput(input, tag, false);
    }

    /**
     * The tag is the markup line holding the prompt. For 'My name is <<textinput $playername
     * "[[OK|after_name]]">>', regex returns "My name is " at index 1, "$playername" at index 2 and
     * "after_name" at index 4. With input "Sam", the response reads "My name is Sam." in most
     * languages and ends with the Japanese full stop in Japanese.
     */
    public void setTextInput(String input, String tag, boolean silent) {
        Timber.d("setTextInput() called with: value = [" + input + "], line = [" + tag + "], instant = [" + silent + "]");
        Pattern regex = Pattern.compile("^(.+?)<<textinput (.+?) \\\"\\[\\[(.+?)\\|(.+?)\\]\\]\\\">>(.*?)$");
        String[] matches  = getInstance(context).regex(regex, tag);

        if(matches.length > 0 && getSequence().size() > 0) {
            String wp = matches[4];
            String variableName = matches[2];
            String quoteBeforeInput = matches[1];
            Timber.d("setTextInput() waypoint = " + wp + ", variable = " + variableName);

            //Depending on when this is called, we need to edit different blocks of the notifs.
            if(getSequence().get(getSequence().size() - 1).alertBody.contains("textinput")) {
                // The response takes the prompt's firetime so it keeps the prompt's place in the
                // timeline, and the prompt's time value goes into the text-input entry of the
                // simple sequence.
                long firetime = playerData.getSequence().get(playerData.getSequence().size() - 1).time;
                long time = playerData.getSequence().get(playerData.getSequence().size() - 1).firetime;

                playerData.removeFromSequence(playerData.getSequence().size() - 1);
                LifeLineNotification notif;
                if(playerData.getLanguage().equalsIgnoreCase("ja"))
                    notif = new LifeLineNotification(quoteBeforeInput + input +"。", time);
                else
                    notif = new LifeLineNotification(quoteBeforeInput + input +".", time);

                notif.type = "response";
                // time records when the player answered, separately from when the node fires.
                notif.time = System.currentTimeMillis();
                playerData.addToSequence(notif);
                playerData.getVariables().put(variableName, input);
                playerData.setPlayerName(input);

                // Records the answer and its markup line so updateSimpleSequence can call
                // setTextInput again when another device replays this sequence.
                playerData.addToSimpleSequence(new SimpleSequenceNode(firetime, input, tag));
            }
            // Replay passes silent, because the decision that follows is triggered separately from
            // the stored simple sequence.
            if(!silent) {
                triggerWayPoint(wp);
            }
        }
        else {
            // When the tag does not match the prompt pattern, a response is rebuilt only if a
            // player name already exists. Its text uses the name stored before this call, and then
            // $playername and the stored name are set to the input.
            if(playerData.getPlayerName() != null) {
                long firetime = playerData.getSequence().get(playerData.getSequence().size() - 1).time;
                long time = playerData.getSequence().get(playerData.getSequence().size() - 1).firetime;

                playerData.removeFromSequence(playerData.getSequence().size() - 1);
                LifeLineNotification notif;
                if(playerData.getLanguage().equalsIgnoreCase("ja"))
                    notif = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + "。", time);
                else
                    notif = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + ".", time);

                notif.type = "response";
                notif.time = System.currentTimeMillis();
                playerData.getVariables().put("$playername", input);
                playerData.setPlayerName(input);
                playerData.addToSequence(notif);

                playerData.addToSimpleSequence(new SimpleSequenceNode(firetime, input, tag));
            }
        }
    }

    /**
     * All alarms and notifications are cancelled first. Index 0 clears the sequence and variables
     * and starts again from "Start". Any other index is acted on only when it is below the last
     * position, so passing the last node's index crops nothing but still resyncs and posts an
     * update.
     */
    public void resetToIndex(int index) {
       if(notificationScheduler != null)  {
           notificationScheduler.cancelAllAlarms();
           notificationScheduler.cancelAllNotifications();
       }

        List<LifeLineNotification> sequence = getSequence();

       if(index == 0) {
           if(sequence != null) {
               playerData.setSequence(new ArrayList<LifeLineNotification>());


               if(playerData != null) {
                   playerData.setVariables(new HashMap<String, Object>());
               }

               playerData.setSimpleSequence(extractSimpleSequence());
           }
            triggerWayPoint("Start");
        }
       else {
           if(index < sequence.size() - 1) {
               LifeLineNotification n = sequence.get(index);

               // index is moved to a CHOICE that has a category. From a choice without one, or
               // from other lines, the search goes forward. From a response it goes backward to
               // the choice that led to it; a response that no choice led to restarts the story.
               // If none is found otherwise, index stays as given.
               if (n.alertBody != null && n.type.equals("choice")) {
                   //if n.category is null look ahead for the next choice with a category
                   if(n.category == null || n.category.isEmpty()) {
                        // The search starts at index itself, so a choice with a category sitting
                        // at that position is kept as it is.
                        for(int q = index; q < sequence.size(); q++) {
                            LifeLineNotification n2 = sequence.get(q);
                            if(n2.alertBody != null && n2.alertBody.equals("CHOICE")) {
                                if (n2.category != null && !n2.category.isEmpty()) {
                                    index = q;
                                    break;
                                }
                            }

                        }
                   }
               }
               else {
                       if (n.type.equalsIgnoreCase("response")) {
                           //look back for the choice that led to this response
                           for(int q = index; q >= 0; q--) {
                               LifeLineNotification n2 = sequence.get(q);
                               if(n2.alertBody != null && n2.alertBody.equals("CHOICE")) {
                                   if (n2.category != null && !n2.category.isEmpty()) {
                                       index = q;
                                       break;
                                   }
                               }
                           }
                           // If the backward search found no choice, index is unchanged and still
                           // points at this response; that identity test is what triggers the
                           // restart.
                           if (sequence.get(index) == n) {
                               resetToIndex(0);
                               return;
                           }
                       }
                       else {
                           //look ahead for the next choice with a category
                           for(int q = index; q < sequence.size(); q++) {
                               LifeLineNotification n2 = sequence.get(q);
                               if(n2.alertBody != null && n2.alertBody.equals("CHOICE")) {
                                   if (n2.category != null && !n2.category.isEmpty()) {
                                       index = q;
                                       break;
                                   }
                               }
                           }
                       }
               }


               // Clearing the kept choice's decision reopens it, so triggerWayPoint accepts a new
               // answer that matches one of its two identifiers.
               sequence.get(index).decision = null;

               // Crop the list at this index.
              ArrayList<LifeLineNotification> croppedSequence =  new ArrayList<>(sequence.subList(0, index + 1));

               // getSequence() still returns the old full list here, because playerData switches
               // to the cropped copy only on the next line.
               getSequence().get(getSequence().size() - 1).decision = null;

               playerData.setSequence(croppedSequence);

               // Variables go back to the snapshot taken when that node was added, so later set
               // macros are undone.
               playerData.setVariables(new HashMap<>(sequence.get(index).currentVariables));

               playerData.setSimpleSequence(extractSimpleSequence());
               save();
           }
       }
        // Runs for every path that does not restart the story: other devices get the new simple
        // sequence, listeners are told, and music is chosen for the new position.
        sendUpdatedSimpleSequnce();
        postStoryWasUpdated();


        if(audioEngineInterface != null) {
            audioEngineInterface.playMusicForWaypoint(audioEngineInterface.getAppropriateMusic(context), context);
        }

    }

  /**
   * Walks the sequence in pairs, looking at node i-1 and the node after it. A decided choice adds
   * an entry with its decision, its seed, the next node's firetime and i. When a player name other
   * than "player" is stored, a response adds a text-input entry and then a waypoint entry. With
   * five nodes, i runs from 1 to 3, so nodes 0 to 2 are examined as the earlier member of a pair.
   */
  public ArrayList<SimpleSequenceNode> extractSimpleSequence() {
      Timber.d("StoryData - extractSimpleSequence() called");
      ArrayList<SimpleSequenceNode> tempSimpleSequence = new ArrayList<>();
      List<LifeLineNotification> sequence = new ArrayList<>(getSequence());
      // A stored name equal to "player", ignoring case, is treated as no name, so no text-input
      // entries are produced for it.
      String playerName = (String) playerData.getVariable("$playername");

      if(sequence.size() > 0)
          tempSimpleSequence.add(new SimpleSequenceNode("Start", 0, sequence.get(0).firetime , 0));

    for(int i = 1; i < sequence.size() - 1; i++) {
            LifeLineNotification n3 = sequence.get(i - 1);
            LifeLineNotification n2 = sequence.get(i);

            if (n3.type.equalsIgnoreCase("choice") && n3.decision != null) {
                Timber.d("Add simple sequence from this node:  " + i + " " + n3.decision);
                // i is the position of the first node produced by the decision;
                // updateSimpleSequence rewinds to i - 1 to reopen that choice.
                tempSimpleSequence.add(new SimpleSequenceNode(n3.decision, n3.seed, n2.firetime, i));
            }
        else {
                if(playerName != null && !playerName.equalsIgnoreCase("player")) {
                    if (n3.type.equalsIgnoreCase("response")) {
                        Timber.d("Add simple sequence -- player name : " + i + " " + n3.alertBody);

                        tempSimpleSequence.add(new SimpleSequenceNode(n2.firetime, playerName, n3.alertBody));

                        tempSimpleSequence.add(new SimpleSequenceNode(n3.decision, n3.seed, n2.firetime, i));
                    }
                }
            }
        }
        return tempSimpleSequence;
    }

    public ArrayList<LifeLineNotification>  triggerWayPoint(String wayPoint) {
        return triggerWayPoint(wayPoint, false);
    }

    public ArrayList<LifeLineNotification> triggerWayPoint(String wayPoint, boolean force) {
        return triggerWayPoint(wayPoint, force, false);
    }

    /**
     * A fresh random seed is drawn for each new trigger; it is stored with the decision so that
     * replaying it gives the same random picks.
     */
    public ArrayList<LifeLineNotification>  triggerWayPoint(String wayPoint, boolean force, boolean silent) {
        int seed = new Random().nextInt();
        return triggerWayPoint(wayPoint, force, silent, -1, seed);

    }



    /**
     * Silent mode, used for replays, skips analytics, cancelling, syncing, reminders, scheduling
     * and saving, and sets every fire time to 0. specificTime -1 means "now"; any other value is
     * the base time in milliseconds used for timing the new nodes.
     */
    public ArrayList<LifeLineNotification>  triggerWayPoint(String wayPoint, boolean force, boolean silent, long specificTime, int seed) {
        ArrayList<LifeLineNotification> newNoties = new ArrayList<LifeLineNotification>();

        // Log if email success or fail
        if(!silent) {
            // Analytics only; any exception from logging is reported to the logger and never stops
            // the trigger.
            try {
                if (wayPoint.equalsIgnoreCase("no_thanks_to_email")){
                    if (answersLogger != null) {
                        if (playerData.getLanguage().equalsIgnoreCase("en")) {
                            answersLogger.logCustomEvent("no_thanks_to_email_EN");
                        }else{
                            answersLogger.logCustomEvent("no_thanks_to_email_OTHER");
                        }
                    }
                }

                if (wayPoint.equalsIgnoreCase("email_successful")){
                    if (answersLogger != null) {
                        if (playerData.getLanguage().equalsIgnoreCase("en")) {
                            answersLogger.logCustomEvent("email_successful_EN");
                        }else{
                            answersLogger.logCustomEvent("email_successful_OTHER");
                        }
                    }
                }

            } catch (Exception e) {
                if (answersLogger != null) {
                    answersLogger.logException(e);
                }
            }
        }

        // An empty sequence accepts any trigger. Otherwise, unless force is set, the last node
        // must be a response, or a choice one of whose two identifiers equals wayPoint ignoring
        // case; for a choice with "Yes" and "No", "no" is accepted. A rejected trigger returns
        // null without changing anything, and changeLanguage relies on that null.
        if(getSequence().size() > 0 ) {
            LifeLineNotification n = playerData.getSequence().get(playerData.getSequence().size() - 1);
            if(force || n.type.equalsIgnoreCase("response") ||
                    (n.getType().equalsIgnoreCase("choice") && (n.choices.get(0).identifier.equalsIgnoreCase(wayPoint) || n.choices.get(1).identifier.equalsIgnoreCase(wayPoint)))) {
                 n.decision = wayPoint;
            }
            else {
                return null;
            }
        }

        // Every accepted non-silent trigger clears the whole schedule, and scheduleNotifications
        // below adds back what is pending.
        if(notificationScheduler != null && !silent) {
            notificationScheduler.cancelAllNotifications();
            notificationScheduler.cancelAllAlarms();
        }

        // The stored index is the sequence length before the new nodes are appended, which is the
        // position of the first node this trigger will add.
        if(specificTime == -1)
            playerData.addToSimpleSequence(new SimpleSequenceNode(wayPoint, seed, System.currentTimeMillis(), getSequence().size()));
        else
            playerData.addToSimpleSequence(new SimpleSequenceNode(wayPoint, seed, specificTime, getSequence().size()));


        if(!silent)
            sendUpdatedSimpleSequnce();

        List<LifeLineNotification> triggeredWayPoint;

        // Reseeding here, before parsing, makes the waypoint's random picks depend only on the
        // seed and the script.
        mGenerator = new Random(seed);

        // With an explicit time, parsing starts with a delay of 0 from that time rather than the
        // default delay from now.
        if(specificTime != -1) {
            triggeredWayPoint = parseWayPoint(wayPoint,0, specificTime);
        }
        else {
            triggeredWayPoint = parseWayPoint(wayPoint);
        }

        // The last item is still the choice that was just decided, because the new nodes are
        // appended only further down.
        if(triggeredWayPoint.size() > 0 && playerData.getSequence().size() > 0 && playerData.getSequenceLastItem().type.equalsIgnoreCase("choice")) {
            playerData.getSequenceLastItem().seed = seed;
        }

        if (triggeredWayPoint != null && triggeredWayPoint.size() > 0) {
            LifeLineNotification last = triggeredWayPoint.get(triggeredWayPoint.size() - 1);

            // Looks back from the second-to-last new node; the first "tay" or "t2" speaker found
            // chooses the reminder text, and "hb" is used when neither is found.
            String charactername = "hb";

            for(int j = triggeredWayPoint.size() - 2; j >= 0; j--) {
                LifeLineNotification p = triggeredWayPoint.get(j);
                if(p.speaker.equals("tay")) {
                    charactername = "tay";
                    break;
                }
                else if(p.speaker.equals("t2")) {
                    charactername = "t2";
                    break;
                }
            }

            for (LifeLineNotification p : triggeredWayPoint) {
                newNoties.add(p);
                if(silent) {
                    p.firetime = 0;
                }

                // Only the first node of each parseWayPoint call carries a waypoint name, so only
                // those nodes get a variables snapshot; resetToIndex restores from these.
                if(p.waypoint != null) {
                    p.currentVariables = new HashMap<>(playerData.getVariables());
                }

                // A node with a category is followed by a synthetic CHOICE node. Its delay in
                // seconds is 1 + (text length / 120 × 4), truncated; a 240-character line gives 1
                // + 8 = 9, so the choice fires 9000 ms after the line. In fast-forward the delay
                // is 1 second.
                if(p.category != null) {
                    String category = p.category;
                    playerData.addToSequence(p);

                    long offset = 1;

                    if(!playerData.isFastForward()) {
                        offset = 1 + (long) (((double) p.alertBody.length() / 120) * 4);
                    }

                    LifeLineNotification choice;
                    if(silent)
                        choice = new LifeLineNotification("CHOICE", 0.0);
                    else
                        choice = new LifeLineNotification("CHOICE", p.firetime + (offset * 1000));

                    choice.category = category;

                    choice.waypoint = p.waypoint;

                    choice.type = "choice";
                    // The acceptance check in triggerWayPoint reads choices.get(0) and
                    // choices.get(1) from this node, so it must end up holding two choices.
                    choice.updateChoices(context);
                    choice.currentVariables =  new HashMap<> (playerData.getVariables());

                    playerData.addToSequence(choice);
                    newNoties.add(choice);
                }
                else {
                    if(silent) {
                        p.firetime = 0;
                    }
                    playerData.addToSequence(p);
                }
            }

            postStoryWasUpdated();
            if (last != null) {
                // Reminders are added when the run ends in a choice or in the game-over line. They
                // go only into the list handed to the scheduler and are never added to the
                // sequence.
                if((last.category != null) || (last.alertBody.equalsIgnoreCase(GAMEOVER))) {
                    //This puts an hour notification on the last element of the list which will be a choice category.
                    String message;
                    //add a Push notification
                    if(last.alertBody.equalsIgnoreCase(GAMEOVER)) {
                        message = lookUpWord("story_restart_the_story");
                    }
                    else {
                        if (charactername.equals("hb")) {
                            message = lookUpWord("story_helpbot_is_waiting_for_you");
                        } else if(charactername.equals("t2")) {
                            message = lookUpWord("story_t2_is_waiting_for_you");
                        }
                        else {
                            message = lookUpWord("story_taylor_is_waiting_for_you");
                        }
                    }

                    // Seconds after the last node's fire time: one hour (3600), one day (86400)
                    // and two days (172800).
                    long[] delays = {60 * 60, 60*60*24, 60*60*24*2};


                    for(long delay : delays) {
                        LifeLineNotification warning;
                        if (silent)
                            warning = new LifeLineNotification(message, 0.0);
                        else
                            warning = new LifeLineNotification(message, last.firetime + (delay * 1000));

                        warning.wearBody = message;

                        if(!silent)
                            newNoties.add(warning);
                    }


                }

            }

            if (!silent) {
                if (notificationScheduler != null) {
                    // The scheduler receives the new text nodes, any CHOICE node and the
                    // reminders; everything scheduled earlier was cancelled above.
                    notificationScheduler.scheduleNotifications(newNoties);
                }
            }

        }
        if(!silent) {
            save();
        }

        return newNoties;
    }



    public List<LifeLineNotification> parseWayPoint(String wayPoint) {
        return parseWayPoint(wayPoint, -1);
    }

    public List<LifeLineNotification> parseWayPoint(String wayPoint, double delay) {
        return parseWayPoint(wayPoint, delay, -1);
    }

    /**
     * delay is counted in seconds from the base time, which is explicitTime or now; each line
     * fires at base + delay × 1000 ms and then moves delay forward. A caller-supplied delay, as in
     * nested display or link calls, carries on the timing without resetting it.
     */
    public List<LifeLineNotification> parseWayPoint(String wayPoint, double delay, long explicitTime) {
        //No delay given, so use the default for the current speed
        boolean fresh = delay == -1;
        // The defaults are 1 second in fast mode and 2.5 seconds otherwise; "Start" always begins
        // at 1, and super-fast replaces a fresh delay with 0.1.
        if(delay == -1) {
            if(getFastState())
                delay = 1;
            else
                delay = 2.5;
        }

        if(wayPoint.equalsIgnoreCase("start")) {
            delay = 1;
        }

        // A linked or displayed waypoint goes on from the delay that it is given.
        if(fresh && playerData.isSuperFast()) {
            delay = .1;
        }

        if(audioEngineInterface != null) {
            audioEngineInterface.playMusicForWaypoint(wayPoint, context);
        }

        // The waypoint must exist in the parsed script, since its list of lines is iterated
        // directly.
        List<String> lines = getWayPoint(wayPoint);
        List<LifeLineNotification> parsedWayPointInfo = new ArrayList<>();

        mLastWaypoint = mCurrentWaypoint;
        mCurrentWaypoint = wayPoint;
        mCachedVisited = null;

        // ifState is null outside an if; "true" while the current branch is being output; "false"
        // while no branch has matched yet; and "done" once a branch has run. ifStateCache keeps
        // the outer state for one level of nesting. With $a = 2, "<<if $a is 1>>" gives "false"
        // and "<<elseif $a is 2>>" gives "true".
        String ifState = null;
        String ifStateCache = null;
        LifeLineNotification currentNoti = null;

        int silent = 0;
        int slow = 0;
        int fast = 0;

        for (String p : lines) {
            if (p.trim().isEmpty())
                continue;


            Matcher matcher = mRegexComment.matcher(p);
            if (matcher.find()) {

            }
            else {

                // If, else, elseif, endif, netcheck and sendemail are handled before the branch
                // check further down, so they are processed whatever the current if state is.
                if (mRegexIf.matcher(p).find()) {
                    matcher = mRegexIf.matcher(p);
                    matcher.matches();
                    boolean evaluated = evalConditional(matcher.group(1));

                    // For a nested if, the outer state moves into the cache; the inner branch
                    // produces output only when both states allow it.
                    if (ifState != null) {
                        ifStateCache = ifState;
                        ifState = null;
                    }

                    if (ifState == null) {
                        if (evaluated) {
                            ifState = "true";
                        }
                        else {
                            ifState = "false";
                        }
                    }
                    else {
                        ifState = "false";
                    }



                } else if (mRegexElse.matcher(p).find()) {
                    if (ifState != null && ifState.equalsIgnoreCase("false")) {
                        ifState = "true";
                    }
                    else if (ifState != null && ifState.equalsIgnoreCase("true")) {
                        ifState = "done";
                    }
                }

                else if (mRegexElseIf.matcher(p).find()) {
                    matcher = mRegexElseIf.matcher(p);
                    matcher.matches();
                    boolean evaluated = evalConditional(matcher.group(1));
                    if (ifState != null && ifState.equalsIgnoreCase("false") && evaluated){
                        ifState = "true";
                    }
                    else if (ifState != null && ifState.equalsIgnoreCase("true")) {
                        ifState = "done";
                    }

                }
                else if (mRegexEndIf.matcher(p).find()) {
                    if(ifStateCache != null) {
                        ifState = ifStateCache;
                        ifStateCache = null;
                    }
                    else {
                        ifState = null;
                    }
                }

                else if(mRegexInternetCheck.matcher(p).find()) {
                    // $age is read as a birth year; a year from 1901 to 2001 leads to enter_email.
                    // Anything else, including an unset or non-numeric value (which becomes 0),
                    // leads to under_age.
                    String ageString = (String) playerData.getVariable("$age");

                    int age = 0;
                    try {
                        age = Integer.parseInt(ageString);
                    } catch (NumberFormatException e) {

                    }

                    if (age > 1900 && age  < 2002){
                        triggerWayPoint("enter_email");
                    }
                    else{
                        triggerWayPoint("under_age");
                    }

                }

                else if(mRegexSendEmail.matcher(p).find()) {
                    if(emailSenderInterface != null) {
                        String email = (String) playerData.getVariable("$emailAddress");
                        emailSenderInterface.sendEmail(email);
                    }
                }

                //If
                else if ((ifState == null || ifState.equalsIgnoreCase("true")) && (ifStateCache == null || ifStateCache.equalsIgnoreCase("true"))) {

                    // These two markers produce no output.
                    if (p.equalsIgnoreCase("<<endd>>") || p.equalsIgnoreCase("<<system>>")) {

                    }

                    else if(p.equalsIgnoreCase("<<silently>>")) {
                        // While silently is on, text lines are not output, but macros still run.
                        // slow triples each text line's delay and fast divides it by three.
                        silent = 1;
                    }

                    else if(p.equalsIgnoreCase("<<endsilently>>")) {
                        silent = 0;
                    }

                    else if(p.equalsIgnoreCase("<<slow>>")) {
                        slow = 1;
                    }
                    else if(p.equalsIgnoreCase("<<endslow>>")) {
                        slow = 0;
                    }
                    else if(p.equalsIgnoreCase("<<fast>>")) {
                        fast = 1;
                    }
                    else if(p.equalsIgnoreCase("<<endfast>>")) {
                        fast = 0;
                    }

                    else if (mRegexCategory.matcher(p).find()) {
                        //Should end up creating a choice now in response to the previous thing.
                        matcher = mRegexCategory.matcher(p);
                        // The category goes onto the current notification, or onto the last one
                        // from an earlier call if this call has not built one; a text line must
                        // therefore come first. The loop then stops, so nothing after a category
                        // in this waypoint is parsed.
                        matcher.matches();

                        if(currentNoti == null) {
                            currentNoti = mCurrentLastNotification;
                        }

                        currentNoti.category = matcher.group(1);
                        currentNoti.alertBody += " " + lookUpWord("story_respond");
                        break;
                    }

                    else if (mRegexSet.matcher(p).matches()) {
                        matcher = mRegexSet.matcher(p);
                        matcher.matches();
                        evalSet(matcher.group(1));
                    }

                    else if (mRegexDarken.matcher(p).matches()) {
                        matcher = mRegexDarken.matcher(p);
                        matcher.matches();
                        // The argument must be an integer; see darken for how it scales.
                        darken(Integer.parseInt(matcher.group(1)));
                    }

                    else if(mRegexDisplay.matcher(p).matches()) {
                        matcher = mRegexDisplay.matcher(p);
                        matcher.matches();
                        // Inlines the named waypoint at the current delay, then continues after it
                        // from the delay that the nested call reached.
                        List<LifeLineNotification> notis = parseWayPoint(matcher.group(1), delay);
                        if (notis.size() > 0) {
                            parsedWayPointInfo.addAll(notis);
                            currentNoti = notis.get(notis.size() - 1);
                        }
                        delay = mCurrentDelay;
                    }
                    else if(mRegexDelay.matcher(p).find()) {
                        // For "[[delay 2m^Resting]]", delaytime becomes 120 seconds and a
                        // "[Resting]" notice is placed at the current delay. The next line then
                        // comes 120 seconds later, or 3 seconds later in fast-forward, or 0.1
                        // seconds later in super-fast.
                        String[] results = getArrayOfMatches(mRegexDelay, p);
                        double delaytime = Double.parseDouble(results[1]);

                        if(results.length > 2 && results[2].equalsIgnoreCase("h")) {
                            // h multiplies by 3600 and m by 60; s leaves the number as seconds.
                            delaytime *= 3600;
                        }

                        if(results.length > 2 && results[2].equalsIgnoreCase("m")) {
                            delaytime *= 60;
                        }

                        if(playerData.isSuperFast()) {
                            delaytime = .1;
                        }

                        String busyMessage = null;

                        if (results.length > 3 && results[3] != null) {
                            busyMessage = "[" + results[3] + "]";
                        }

                        if (busyMessage == null) {
                            busyMessage = lookUpWord("story_taylor_is_busy");
                        }

                        if(explicitTime != -1) {
                            currentNoti =  new LifeLineNotification(busyMessage, explicitTime + (delay * 1000));
                            mCurrentLastNotification = currentNoti;
                            parsedWayPointInfo.add(currentNoti);
                        }
                        else {
                            currentNoti =  new LifeLineNotification(busyMessage, System.currentTimeMillis() + (delay * 1000));
                            mCurrentLastNotification = currentNoti;
                            parsedWayPointInfo.add(currentNoti);
                        }

                        if(!playerData.isFastForward()) {
                            delay += delaytime;
                        }else{
                            if(playerData.isSuperFast()) {
                                delay += .1;
                            }
                            else {
                                delay += 3;
                            }
                        }
                    }

                    else if (!p.contains("textinput") && mRegexLink.matcher(p).find()) {
                        //assign variables here
                        String[] matches = getArrayOfMatches(mRegexLink, p);

                        // matches[1] is the text inside the brackets, for example "Next|go_on" or
                        // "either('a','b')".
                        Matcher bothMatches = mRegexEither.matcher(matches[1]);

                        if (bothMatches.find()) {
                            matches = getArrayOfMatches(mRegexEither, matches[1]);
                            String[] choices = matches[1].split(",");
                            int index = mGenerator.nextInt(choices.length);
                            String choice = choices[index];
                            choice = stripQuotes(choice);

                            parsedWayPointInfo.addAll(parseWayPoint(choice, delay));
                        }
                        else {
                            // After a non-either link, the loop stops, so lines after the link in
                            // this waypoint are ignored.
                            String[] options = matches[1].split("\\|");
                            if (options.length == 2) {
                                //A delayed link adds a busy message before the target waypoint.

                                matches = getArrayOfMatches(Pattern.compile("^delay (.+?)([m|s|h])(\\^.+?)?$"), options[0]);

                                if(matches.length > 0) {
                                    double delaytime = Double.parseDouble(matches[1]);

                                    if(matches.length > 2 && matches[2].equalsIgnoreCase("h")) {
                                        delaytime *= 3600;
                                    }

                                    if(matches.length > 2 && matches[2].equalsIgnoreCase("m")) {
                                        delaytime *= 60;
                                    }

                                    if(playerData.isSuperFast()) {
                                        delaytime = .1;
                                    }

                                    String busyMsg = null;

                                    if (matches.length > 3 && matches[3] != null) {
                                        busyMsg = "[" + matches[3].substring(1) + "]";
                                    }

                                    if (busyMsg == null) {
                                        busyMsg = lookUpWord("story_taylor_is_busy");
                                    }

                                    if(explicitTime != -1) {
                                        mCurrentLastNotification =  new LifeLineNotification(busyMsg, explicitTime + (delay * 1000));
                                        parsedWayPointInfo.add(mCurrentLastNotification);
                                    }
                                    else {
                                        mCurrentLastNotification =  new LifeLineNotification(busyMsg, System.currentTimeMillis() + (delay * 1000));
                                        parsedWayPointInfo.add(mCurrentLastNotification);
                                    }



                                    if(!playerData.isFastForward()) {
                                        delay += delaytime;
                                    }else{
                                        if(playerData.isSuperFast()) {
                                            delay += .1;
                                        }
                                        else {
                                            delay += 3;
                                        }
                                    }
                                }
                                // The label is used only to find a delay; when the label is not a
                                // delay, such as "Continue", the target is parsed at the current
                                // delay.
                                parsedWayPointInfo.addAll(parseWayPoint(options[1], delay));
                            }
                            else {
                                parsedWayPointInfo.addAll(parseWayPoint(matches[1], delay));
                            }
                            break;
                        }

                    } else if(silent == 0){

                        //Only parse things that aren't choices/lines that branch or autoparse children.
                        String leftover;

                        // Builds one text notification. With a 60-character English line and no
                        // fast-forward, the line's delay is 1 + (60 / 120 × 4) + 1 = 4 seconds;
                        // Japanese triples the length term, giving 8. Slow multiplies this by 3
                        // and fast divides it by 3. In fast-forward the delay is 1 second, or 0.1
                        // in super-fast.
                        if (p.length() > 0) {

                            String body = p;

                            String character = "hb";


                            //Check if theres variables in this line.
                            if (getNumberOfRegexMatches(mRegexVariable, body) > 0) {
                                String[] results = getArrayOfMatches(mRegexVariable, body);
                                for (int count = 0; count + 1 < results.length; count += 2) {
                                    String v = results[count + 1];

                                    if (playerData.getVariables() != null) {
                                        body = body.replace(results[count], (String) playerData.getVariables().get(v));
                                    }

                                }
                            }


                            //Replace printed variables with their stored values.
                            if (getNumberOfRegexMatches(mRegexPrint, body) > 0) {
                                String[] results = getArrayOfMatches(mRegexPrint, body);
                                for (int count = 0; count + 1 < results.length; count += 2) {
                                    String v = results[count + 1];

                                    if (playerData.getVariables() != null) {
                                        String nVar = (String) playerData.getVariables().get(v);
                                        // A printed variable that is not set prints as empty text.
                                        if (nVar == null) {
                                            nVar = "";
                                        }

                                        body = body.replace(results[count], nVar);
                                    }

                                }
                            }

                            //Print a random selection from either().
                            if (mRegexPrintEither.matcher(body).find()) {
                                String[] matches = getArrayOfMatches(mRegexPrintEither, body);
                                String[] choices = matches[1].split(",");
                                int index = mGenerator.nextInt(choices.length);
                                String choice = choices[index];
                                choice = choice.replaceAll("\"", "").trim();
                                body = body.replace(matches[0], choice);
                            }

                            // <<d name>> sets the speaker and is removed from the text; without it
                            // the speaker is "hb".
                            if (mRegexD.matcher(body).find()) {
                                String[] matches = getArrayOfMatches(mRegexD, body);
                                character = matches[1];
                                body = body.replaceAll(matches[0], "");
                            }


                            if (explicitTime != -1) {
                                currentNoti = new LifeLineNotification(body, explicitTime + (delay * 1000));
                            } else {
                                currentNoti =  new LifeLineNotification(body, System.currentTimeMillis() + (delay * 1000));
                            }

                            currentNoti.speaker = character;
                            mCurrentLastNotification = currentNoti;

                            double maxDelay = 1;

                            if(playerData.isSuperFast())
                                maxDelay = .1;

                            if(!playerData.isFastForward()) {
                                double wordDelay = ((double) body.length() / 120) * 4;
                                double langMod = 1;
                                if (playerData.getLanguage().equalsIgnoreCase("ja"))
                                    langMod = 3;
                                maxDelay += (wordDelay * langMod) + 1;
                            }

                            if(slow != 0) {
                                maxDelay *= 3;
                            }

                            if(fast != 0) {
                                maxDelay /= 3;
                            }
                            delay += maxDelay;

                            leftover = "";
                            parsedWayPointInfo.add(currentNoti);
                        }
                        else {
                            leftover = p + p;
                        }

                        if (leftover != null && leftover.length() > 0) {
                            currentNoti = new LifeLineNotification(leftover, delay);
                            mCurrentLastNotification = currentNoti;
                            parsedWayPointInfo.add(currentNoti);
                        }
                        // Stored so that a <<display>> caller can continue from where this line
                        // left off.
                        mCurrentDelay = delay;
                    }
                }
            }
        }
        if(parsedWayPointInfo.size() > 0) {
            // Only the first node is tagged with the waypoint name; triggerWayPoint snapshots
            // variables on tagged nodes, and indexOfWayPoint and visited() look for them.
            parsedWayPointInfo.get(0).waypoint = wayPoint;
        }
        return parsedWayPointInfo;
    }

    public String stripQuotes(String aString) {
        String replacement = aString.replace("\"", "");
        replacement = replacement.replace("'", "");
        return replacement;
    }

    /**
     * Returns a flat array: for each match, the whole match and group 1, then groups 2 to 4 until
     * asking for a group the pattern lacks throws and ends that match. Optional groups that did
     * not take part add null. A one-group pattern that matches twice gives [m1, g1, m2, g2], and
     * no match gives an empty array.
     */
    public String[] getArrayOfMatches(Pattern pattern, String string) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            tokens.add(matcher.group());
            tokens.add(matcher.group(1));
            //Add further groups until the pattern runs out of them
            try {
                tokens.add(matcher.group(2));
                tokens.add(matcher.group(3));
                tokens.add(matcher.group(4));

            }catch (Exception e) {}

        }
        if (tokens.isEmpty()) {
            return new String[0];
        } else {
            return tokens.toArray(new String[tokens.size()]);
        }
    }

    /**
     * $darkness must be set and numeric. A change is scaled by 1 - |darkness - 50| × 2 / 100.
     * Moving away from 50 rounds down: at 75, +10 gives 0.5 × 10 = 5, so 80. Moving toward 50 or
     * from exactly 50 rounds up and adds 1 when positive: at 25, +10 gives 5 + 1, so 31.
     */
    public void darken(int amount) {
        int darkness = Integer.parseInt((String) playerData.getVariables().get("$darkness"));
        int diff = darkness - 50;
        double percentage = 1 - Math.abs((diff * 2.0 / 100));

        if ( diff * amount > 0 ){
            darkness += (int) Math.floor(percentage * amount);
        }
        else {
            darkness += (int) Math.ceil(percentage * amount);
            if (amount > 0) {
                darkness += 1;
            }
        }

        playerData.getVariables().put("$darkness", String.valueOf(darkness));
    }

    /**
     * The write happens on the executor, not on the calling thread. A randomly named temp file
     * keeps each save's output separate, and the saver service is then given its name. The service
     * is started even when writing failed.
     */
    public void save() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Random r = new Random();
                int rInt = r.nextInt();
                String tempSave = TEMP_SAVE + rInt + ".bin";
                try{
                    FileOutputStream fileOut = context.openFileOutput(tempSave, Context.MODE_PRIVATE);
                    ObjectOutputStream out = new ObjectOutputStream(fileOut);
                    out.writeObject(playerData);
                    out.flush();
                    out.close();
                    fileOut.close();
                }catch (Exception e) {
                    Log.d("SAVERSERVICE","Problem on inital save");
                    e.printStackTrace();
                }

                Intent intent = new Intent(context, StorySaverService.class);
                intent.setData(Uri.parse("save"));
                intent.putExtra("assetPath", tempSave);
                context.startService(intent);
            }
        });

    }

    /**
     * Only sends a load request for save.bin to the saver service; nothing is read here.
     */
    public void load() {
        Intent intent = new Intent(context, StorySaverService.class);
        intent.setData(Uri.parse("load"));
        intent.putExtra("assetPath", SAVEFILE);
        context.startService(intent);
    }

    //some how leave a choice hanging the prev thing did not have a category in it.
    public void checkForHungState() {
        List<LifeLineNotification> seq = getSequence();

      if(seq.size() > 0) {
          LifeLineNotification last = seq.get(seq.size() - 1);

          if(last != null && (last.category == null) && !last.type.equalsIgnoreCase("choice") && !last.alertBody.equalsIgnoreCase(StoryData.GAMEOVER) && !last.markupText.contains("textinput")) {
              int newestIndex = 0;
              for (int i = seq.size() - 1; i > 0; i--) {
                  LifeLineNotification test = seq.get(i);

                  if (test.type.equalsIgnoreCase("choice")) {
                      newestIndex = i;
                      break;
                  }
              }

              resetToIndex(newestIndex);
          }
      }

    }

    /**
     * Day 1 restarts the story; days 2 and 3 rewind to where their dawn waypoint first appears;
     * other values do nothing.
     */
    public void resetToDay(int day) {
        if(day == 1) {
            resetToIndex(0);
        }else if(day == 2) {
            resetToIndex(indexOfWayPoint("dawnofdaytwo"));
        }else if(day == 3) {
            resetToIndex(indexOfWayPoint("dawnofdaythree"));
        }
    }

    /**
     * second is a sequence index from rewindOptions; -1 means the waypoint has not been reached
     * and is ignored.
     */
    public void resetToWayPoint(Pair<String, Integer> wayPoint) {
        if(wayPoint.second != -1)
            resetToIndex(wayPoint.second);
    }

    /**
     * Based on which dawn waypoints appear among nodes that have already fired.
     */
    public int daysPlayed() {
        if(indexOfWayPoint("dawnofdaythree") != -1) {
            return 3;
        }
        if(indexOfWayPoint("dawnofdaytwo") != -1) {
            return 2;
        }

        return 1;
    }

    /**
     * Start is always offered, at index 0. Each other option is offered only when its waypoint has
     * already fired, in the fixed order listed. The first element of each pair is a string key for
     * the label.
     */
    public Pair<String, Integer> [] rewindOptions()  {
        ArrayList<Pair<String, Integer>> rewindWaypoints = new ArrayList<>();

        rewindWaypoints.add(new Pair<>("dialog_rewind_option_start", 0));

        ArrayList<Pair<String, String>> rewindItems = new ArrayList<>();
        rewindItems.add(new Pair<>("dialog_rewind_option_mission_choice", "hub1:mission_choice"));
        rewindItems.add(new Pair<>("dialog_rewind_option_reconvene_taylor", "hub2:reconvene_taylor"));
        rewindItems.add( new Pair<>("dialog_rewind_option_waking_up", "hub3:waking_up"));
        rewindItems.add(new Pair<>("dialog_rewind_option_step_one","green:step_one"));
        rewindItems.add(new Pair<>("dialog_rewind_option_welcome_ready","ready:welcome_ready"));

        for(Pair<String, String> p : rewindItems) {
            int index = indexOfWayPoint(p.second);
            if(index != -1)
                rewindWaypoints.add(new Pair<>(p.first, index));
        }

        Pair<String, Integer> [] ret = new Pair[rewindWaypoints.size()];

        rewindWaypoints.toArray(ret);

        return ret;
    }

    /**
     * Returns the first node whose waypoint name matches ignoring case and whose fire time has
     * passed, so nodes scheduled for later do not count. A copy of the list is searched.
     */
    public int indexOfWayPoint(String waypoint) {
        List<LifeLineNotification> seq = new ArrayList<>(playerData.getSequence());

        for(int i = 0; i < seq.size(); i++) {
            if(seq.get(i).firetime <= System.currentTimeMillis()) {
                if (seq.get(i).waypoint != null) {
                    if (seq.get(i).waypoint.equalsIgnoreCase(waypoint)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public int getNumberOfRegexMatches(Pattern pattern, String string) {
        int count = 0;
        Matcher m = pattern.matcher(string);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * For "$score to $score + 1" with $score "4", var is "$score", the second token is skipped,
     * and the remaining tokens evaluate to "5". Tokens that evaluate to null, such as unset
     * variables, are dropped before the expression is combined.
     */
    public void evalSet(String toEval) {
        String[] tokens = toEval.split("\\s+");
        ArrayList<Object> valString = new ArrayList<>();
        int i = -1;
        String var = null;
        for (String token : tokens) {
            i += 1;
            if (i == 0) {
                var = token;
            }
            else if (i == 1) {
                //the second token is the assignment keyword
            }
            else {
                Object evalToken = evalToken(token);
                if (evalToken != null) {
                    valString.add(evalToken);
                }
            }
        }

        if (var != null && !var.isEmpty()) {
            HashMap<String, Object> vars = playerData.getVariables();
            String[] dotOp = var.split("\\.");
            Pattern pattern = Pattern.compile("^unshift\\(\\\"?(.+?)\\\"?\\)$");


            // '$list.unshift("x")' puts x at the front of a new copy of the list, so the copies
            // of the variables that rewinding restores keep their own. The value is first replaced
            // with a new list when it is unset or not a list. The dotted form must be
            // unshift(...).
            if (dotOp.length == 2) {
                // regex returns the whole match at index 0 and the value inside unshift(...) at
                // index 1.
                String[] matches = regex(pattern, dotOp[1]);

                if (vars.get(dotOp[0]) == null || !(playerData.getVariables().get(dotOp[0]) instanceof List<?>)) {
                    vars.put(dotOp[0], new ArrayList<String>());
                }

                //unshift
                List<String> list = new ArrayList<>((List<String>) vars.get(dotOp[0]));
                list.add(0, matches[1]);
                vars.put(dotOp[0], list);
            }

            else {
                // When evaluation returns null, for example because two operators appear in a row,
                // the variable keeps its old value.
                Object val = evalTokens(valString);
                if (val != null) {
                    vars.put(var, val);
                }
            }

            playerData.setVariables(vars);
        }
    }

    /**
     * Combines tokens strictly from left to right with no precedence, using integer arithmetic: "2
     * + 3 * 4" gives 20, and division truncates. Operands of an operator must be integers. "not"
     * before the first value turns it into "true" or "false". A lone "[]" gives a new empty list.
     */
    private Object evalTokens(List<Object> array) {
        String curr = null;
        String op = null;
        Boolean not = false;

        if (array.size() == 1 && array.get(0) instanceof String && ((String) array.get(0)).equalsIgnoreCase("[]")) {
            return new ArrayList<String>();
        }

        for (Object obj : array) {
            if (obj instanceof String) {
                String token = (String) obj;

                if (curr == null) {
                    if (token.equalsIgnoreCase("not")) {
                        not = true;
                    }
                    else {
                        curr = token;
                        curr = stripQuotes(curr);
                        if (not) {
                            if (curr.equalsIgnoreCase("false") || curr.equalsIgnoreCase("0") || curr.isEmpty()) {
                                curr = "true";
                            }
                            else {
                                curr = "false";
                            }
                        }
                    }
                }
                else if (token.equalsIgnoreCase("+") || token.equalsIgnoreCase("-") ||  token.equalsIgnoreCase("*")  ||  token.equalsIgnoreCase("/")) {
                    if (op != null) {
                        return null;
                    }
                    else {
                        op = token;
                    }
                }
                else {
                    if (op != null) {
                        if (op.equalsIgnoreCase("+")) {
                            curr = "" + (Integer.parseInt(curr) + Integer.parseInt(token));
                        }
                        if (op.equalsIgnoreCase("-")) {
                            curr = "" + (Integer.parseInt(curr) - Integer.parseInt(token));
                        }
                        if (op.equalsIgnoreCase("*")) {
                            curr = "" + (Integer.parseInt(curr) * Integer.parseInt(token));
                        }
                        if (op.equalsIgnoreCase("/")) {
                            curr = "" + (Integer.parseInt(curr) / Integer.parseInt(token));
                        }
                        op = null;
                    }
                }
            }
            else {
                if (obj instanceof Boolean){
                    curr = String.valueOf(obj);
                }
            }
        }

        return curr;
    }

    /**
     * Returns a variable's value, the visited() count as text, the previous waypoint name, a
     * random integer as text, Boolean true or false, or otherwise the token itself. An unset
     * variable gives null.
     */
    private Object evalToken (String token) {
        Object currentVariable = token;
        if (token.isEmpty()) {
            return token;
        }
        Pattern pattern = Pattern.compile("^random\\((.+?),(.+?)\\)$");

        if (token.startsWith("$")) {
            String[] region = token.split("\\.");
            if(region.length == 1) {
                currentVariable = playerData.getVariable(token);
            }
            else {
                currentVariable = playerData.getVariable(region[0]);
            }


            if (currentVariable == null) {
                return null;
            }

            for (int i = 1; i < region.length; i++) {
                // Applies each dotted part in turn, so "$name.tolowercase()" gives the lower-cased
                // value; any other method name just gives the value as text.
                currentVariable = token = modifyToken(currentVariable, region[i]);
            }
        }

        else if (token.equalsIgnoreCase("visited()")) {

            // The count is one plus the number of sequence nodes tagged with the current waypoint;
            // two earlier visits give 3. It is computed once per parseWayPoint call and then
            // reused.
            if(mCachedVisited != null) {
                token = mCachedVisited;
                currentVariable = token;
            }
            else {
                //The count includes the current visit.
                int num = 1;
                //Checks the Global Sequence not just this sequence due to wrapping.
                for (LifeLineNotification l : new ArrayList<>(playerData.getSequence())) {
                    if (l.waypoint != null && l.waypoint.equalsIgnoreCase(mCurrentWaypoint)) {
                        num++;
                    }
                }

                token = num + "";
                currentVariable = token;
                mCachedVisited = token;
            }
        }

        else if (token.equalsIgnoreCase("previous")) {
            token = mLastWaypoint;
            currentVariable = token;
        }

        else if (pattern.matcher(token).find()) {
            String[] matches = regex(pattern, token);
            int low = Integer.parseInt(matches[1].trim());
            int high = Integer.parseInt(matches[2].trim());
            // random(1,6) gives an integer from 1 to 6 inclusive, drawn from mGenerator so that
            // replays repeat it.
            int randomInt = mGenerator.nextInt(high - low + 1) + low;
            token = randomInt + "";
            currentVariable = token;
        }

        else if (token.equalsIgnoreCase(TRUE)) {
            currentVariable = true;
        }

        else if (token.equalsIgnoreCase(FALSE)) {
            currentVariable = false;
        }
        return currentVariable;
    }

    public String modifyToken(Object target, String modification) {
        String toRet;
        if (modification.equalsIgnoreCase("tolowercase()")) {
            toRet = target.toString().toLowerCase();
        }
        else {
            toRet = target.toString();
        }
        return toRet;
    }

    /**
     * Tokens are collected into a left side until a comparator appears and into a right side after
     * it; "and" or "or" closes a clause. Clauses combine from left to right with no precedence, so
     * "a or b and c" is treated as (a or b) and c. Unset variables become empty text.
     */
    public boolean evalConditional(String string) {
        String[] tokens = string.split("\\s+");

        ArrayList<Object> leftString = new ArrayList<>();
        ArrayList<Object> rightString = new ArrayList<>();

        List<String> comparators = Arrays.asList(new String[]{"=", "==", "eq", "is", "gt", ">", "gte", ">=", "lt", "<", "lte", "<="});
        List<String> andors = Arrays.asList(new String[]{"&&", "and", "||", "or"});

        String operator = null;
        String currentAndOr = null;
        boolean bool = true;


        for (String token : tokens) {
            Object nToken = evalToken(token);
            String sToken = "";
            if (nToken instanceof Boolean) {
                sToken = nToken.toString();
            }
            if (nToken instanceof Integer) {
                sToken = nToken.toString();
            }
            if (nToken instanceof String) {
                sToken = nToken.toString();
            }

            if (sToken != null && !andors.contains(sToken) && operator == null) {
                if (comparators.contains(sToken)) {
                    operator = sToken;
                }
                else {
                    leftString.add(sToken);
                }
            }
            else if (andors.contains(sToken)) {
                boolean result = evalConditionalLeft(leftString, rightString, operator);

                if (currentAndOr == null || (currentAndOr.equalsIgnoreCase("&&") || currentAndOr.equalsIgnoreCase("and"))) {
                    if (bool && result) {
                        bool = true;
                    }
                    else {
                        bool = false;
                    }
                }
                else if (currentAndOr.equalsIgnoreCase("||") || currentAndOr.equalsIgnoreCase("or")) {
                    if (bool || result) {
                        bool = true;
                    }
                    else {
                        bool = false;
                    }
                }
                leftString.clear();
                rightString.clear();
                operator = null;
                currentAndOr = sToken;
            }
            else {
                rightString.add(sToken);
            }
        }

        // The last clause is combined using the connective that came before it; with no
        // connective, only its own result counts.
        boolean result = evalConditionalLeft(leftString, rightString, operator);

        if (currentAndOr == null || (currentAndOr.equalsIgnoreCase("&&") || currentAndOr.equalsIgnoreCase("and"))) {
            if (bool && result) {
                return true;
            }
        }
        else if (currentAndOr.equalsIgnoreCase("||") || currentAndOr.equalsIgnoreCase("or")) {
            if (bool || result) {
                return true;
            }
        }
        else {
            return result;
        }
        return false;
    }

    /**
     * A clause needs a comparator and values on both sides; otherwise it is false. Equality
     * compares text ignoring case. The ordering comparators parse both sides as integers, so "$a +
     * 1 gt 3" evaluates the arithmetic first.
     */
    private boolean evalConditionalLeft(List<Object> leftString, List<Object> rightString,  String operator ) {
        if (leftString.size() > 0 && rightString.size() > 0 && operator != null) {
            Object leftV = evalTokens(leftString);
            Object rightV = evalTokens(rightString);
            if (leftV instanceof String && rightV instanceof String) {
                String  leftStr = (String) leftV;
                String rightStr = (String) rightV;

                if ((operator.equalsIgnoreCase("=")) || (operator.equalsIgnoreCase("==")) || (operator.equalsIgnoreCase("eq")) || (operator.equalsIgnoreCase("is"))) {
                    if (leftStr.equalsIgnoreCase(rightStr)) {
                        return true;
                    }
                    return false;
                }
                else if (operator.equalsIgnoreCase("gt") || operator.equalsIgnoreCase(">")) {
                    if (Integer.parseInt(leftStr) > Integer.parseInt(rightStr)) {
                        return true;
                    }
                }
                else if (operator.equalsIgnoreCase("gte") || operator.equalsIgnoreCase(">=")) {
                    if (Integer.parseInt(leftStr) >= Integer.parseInt(rightStr)) {
                        return true;
                    }
                }
                else if (operator.equalsIgnoreCase("lt") || operator.equalsIgnoreCase("<")) {
                    if (Integer.parseInt(leftStr) < Integer.parseInt(rightStr)) {
                        return true;
                    }
                }
                else if (operator.equalsIgnoreCase("lte") || operator.equalsIgnoreCase("<=")) {
                    if (Integer.parseInt(leftStr) <= Integer.parseInt(rightStr)) {
                        return true;
                    }
                }
            }
            else if (leftString.size() > 0 && operator != null) {
                Object singleEval = evalTokens(leftString);
                if (singleEval instanceof String) {
                    String single = (String) singleEval;
                    if (single.equalsIgnoreCase(FALSE) || single.equalsIgnoreCase("f") || single.equalsIgnoreCase("0") || single.isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    public List<String> getCategories() {
        return mCategories;
    }


    public List<String> getWayPoint(String wayPoint)  {
        return wayPoints.get(wayPoint);
    }

    public List<LifeLineNotification> getSequence() {
        return playerData.getSequence();
    }

    /**
     * Returns null for a category name the current script did not produce.
     */
    public List<Action> getChoices(String category) {
        return mCategoriesDict.get(category);
    }


    /**
     * The channel's name comes from the loaded strings, so this must run after loadFromFile.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = lookUpWord("story_incoming_message");
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("default", name, importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Messages look like "/command/argument", so splitting on "/" puts the command at index 1;
     * "/triggerWayPoint/Start" triggers Start. Until data is loaded, the message is retried every
     * 500 ms on the calling thread's looper.
     */
    public void handleMessage(final String name) {
        Timber.d("onMessageReceived: " + name);
        if(!mLoaded)  {
            Timber.d(TAG, "onMessageReceived (DELAYING): " + name);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    handleMessage(name);
                }
            }, 500);
            return;
        }
        String[] tokens = name.split("/");
        if(tokens.length >= 3) {
            if(tokens[1].equals("triggerWayPoint")) {
                triggerWayPoint(tokens[2]);
            }else if(tokens[1].equals("resetToDay")) {
                resetToDay(Integer.parseInt(tokens[2]));
            }else if(tokens[1].equals("resetToIndex")) {
                resetToIndex(Integer.parseInt(tokens[2]));
            }else if(tokens[1].equals("setFast")) {
                setFastState(Boolean.parseBoolean(tokens[2]));
            }else if(tokens[1].equals("setFastEnabled")) {
                setFastForwardEnabled(Boolean.parseBoolean(tokens[2]));
            }else if(tokens[1].equals("setRewindEnabled")) {
                setRewindEnabled(Boolean.parseBoolean(tokens[2]));
            }
            else if (tokens[1].equals("firstLaunch")) {
                    //If there are no saves yet, start the game.
                    if(playerData.getSequence() == null || playerData.getSequence().size() == 0)
                        resetToIndex(0);
              }
        }

    }


    public void saveFontSize(int size) {
        Utils.saveFontSize(size, context);
    }

    /**
     * Uses the context passed in, not the stored one.
     */
    public int loadFontSize(Context context) {
        return Utils.loadFontSize(context);
    }


    /**
     * Posted to the main thread so bus subscribers receive it there, whichever thread the change
     * happened on.
     */
    public void postStoryWasUpdated() {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new Action.StoryDataUpdated());
            }
        });
    }

    /**
     * The loaded flag is set first, so messages waiting in handleMessage go ahead on their next
     * retry. Callbacks run on the calling thread over a copy of the list, which lets a callback
     * remove itself. Each call repeats both notifications.
     */
    public void postDataLoaded() {
        mLoaded = true;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new Action.DataLoaded());
            }
        });

        ArrayList<DataLoadedCallbackListener> tempCallbacks = (ArrayList<DataLoadedCallbackListener>) this.listener.clone();


        if(tempCallbacks != null && tempCallbacks.size() > 0) {
            for (DataLoadedCallbackListener listener : tempCallbacks) {
                listener.execute();
            }
        }

    }


    public void changeLanguage(String language) {
        changeLanguage(language, true);
    }

    /**
     * Does nothing until data is loaded. The new script is loaded, and the story is replayed from
     * Start with empty variables, decision by decision, using the stored seeds so random picks
     * repeat.
     */
    public void changeLanguage(String language, boolean sendMessage) {
        Timber.d("changeLanguage() called with: language = [" + language + "]");
        if(!isDataLoaded())
            return;

        loadFromFile(language);
        ArrayList<LifeLineNotification> seq = playerData.getSequence();



        //Replay the story in the new language
        if(seq != null && seq.size() > 0) {
            LifeLineNotification nodeToFire = null;

            long timeToFire = -1;
            Boolean eof = true;
            Boolean futureOnly = false;
            HashMap<String, Object> oldVariables = playerData.getVariables();
            playerData.setSequence(new ArrayList<>());
            playerData.setVariables(new HashMap<String, Object>());
            triggerWayPoint("Start", false, true);

            long currentTime = System.currentTimeMillis();

            LifeLineNotification mLastNode = seq.get(seq.size() - 1);


            for(int i = 0; i < seq.size(); i++) {

                // Once an old node's fire time lies in the future, the next decision is replayed
                // non-silently, timed from the previous trigger node's fire time so pending
                // notifications are rescheduled in the new language. The walk then stops.
                if(currentTime < seq.get(i).firetime) {
                   futureOnly = true;
                }

                // A decision is replayed once the next CHOICE or response, or the final node, is
                // reached. It uses the previous choice or response held in nodeToFire; before a
                // response's decision, its text input is entered again from the old variables.
                if(seq.get(i).alertBody.equalsIgnoreCase("CHOICE") || seq.get(i).type.equalsIgnoreCase("response") || seq.get(i) == mLastNode) {
                    if(nodeToFire != null &&
                          (nodeToFire.alertBody.equalsIgnoreCase("CHOICE") || nodeToFire.type.equalsIgnoreCase("response"))) {
                        if(nodeToFire.decision != null) {
                            if(nodeToFire.type.equalsIgnoreCase("response")) {
                                // The prompt is the last node of the rebuilt sequence, which is
                                // the text-input line the replay has just reached; its variable
                                // name is at index 1 and the old value is entered again silently.
                                String prompt = playerData.getSequenceLastItem().markupText;
                                String[] input = regex(Pattern.compile("<<textinput (.+?) "), prompt);
                                if(input.length > 1 && oldVariables.get(input[1]) != null)
                                    setTextInput(String.valueOf(oldVariables.get(input[1])), prompt, true);
                            }
                            if(futureOnly) {
                                if ((triggerWayPoint(nodeToFire.decision, false, !futureOnly, timeToFire, nodeToFire.seed) != null))
                                    eof = false;
                            } else {
                                if ((triggerWayPoint(nodeToFire.decision, false, !futureOnly, -1, nodeToFire.seed) != null))
                                    eof = false;
                            }
                        }
                    }
                    nodeToFire = seq.get(i);
                    timeToFire = seq.get(i).firetime;
                    if(futureOnly) {
                        break;
                    }
                }

            }
        }

        // The simple sequence is rebuilt from the replayed nodes before it is sent and saved.
        playerData.setSimpleSequence(extractSimpleSequence());
        if(sendMessage)
            sendChangeLanguage(language);

        save();
    }


    /**
     * Flattens matches in the same way as getArrayOfMatches.
     */
    public String[] regex(Pattern pattern, String string) {
        LinkedList<String> tokens = new LinkedList<>();
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            tokens.add(matcher.group());
            tokens.add(matcher.group(1));
            //Add further groups until the pattern runs out of them
            try {
                tokens.add(matcher.group(2));
                tokens.add(matcher.group(3));
                tokens.add(matcher.group(4));

            }catch (Exception e) {}
        }
        if (tokens.isEmpty()) {
            return new String[0];
        } else {
            return tokens.toArray(new String[tokens.size()]);
        }
    }

    /**
     * mLocale must be set first, since Locale.setDefault rejects null. Both the default locale and
     * the context's resources are switched to it.
     */
    private void updateConfig(Configuration config) {

        Locale.setDefault(mLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            config.setLocale(mLocale);
        else
            config.locale = mLocale;
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public void setPlayerName(String name, String tagLine) {
        playerData.setVariable("$playername", name);
        triggerWayPoint(tagLine);
    }


    /**
     * Each node is written as JSON with writeUTF, which puts a two-byte length before each string;
     * a node whose encoded JSON is too long for that is logged and left out.
     */
    public Asset getSimpleSequenceAsset() {
        List<SimpleSequenceNode> sequence = new ArrayList<SimpleSequenceNode>(playerData.getSimpleSequence());

        ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bAOS);

        Gson gson = new Gson();


        for(SimpleSequenceNode n : sequence) {
            try {
                dataOut.writeUTF(gson.toJson(n));
            } catch (IOException e) {
                Timber.e("getSimpleSequenceAsset: Failed to write byte array");
            }
        }


        byte[] sequenceBytes = bAOS.toByteArray();
        Asset sequenceAsset = Asset.createFromBytes(sequenceBytes);
        return sequenceAsset;
    }

    /**
     * Reads length-prefixed JSON strings until the stream reports no bytes available, mirroring
     * getSimpleSequenceAsset.
     */
    public ArrayList<SimpleSequenceNode> parseSimpleSequenceAsset(InputStream is) {

        Gson gson = new Gson();

        ArrayList<SimpleSequenceNode> sequence = new ArrayList<SimpleSequenceNode>();

        try {
            DataInputStream dataIn = new DataInputStream(is);

            while(dataIn.available() > 0) {
                SimpleSequenceNode node = gson.fromJson(dataIn.readUTF(), SimpleSequenceNode.class);
                sequence.add(node);
            }

        } catch (IOException e) {
            Timber.e("parseSimpleSequenceAsset: Unable to convert input stream to byte array");
        }

        return sequence;
    }

    public void sendUpdatedSimpleSequnce() {
        sendUpdatedSimpleSequnce(false);
    }

    /**
     * Publishes the sequence and the player's settings at "/simpleSequence". The current timestamp
     * makes each put differ from the previous one. Nothing is sent before the API client exists.
     */
    public void sendUpdatedSimpleSequnce(boolean force) {
        Asset sequenceAsset = getSimpleSequenceAsset();

        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/simpleSequence");
        DataMap dataMap = putDataMapRequest.getDataMap();
        dataMap.putBoolean("force", force);
        dataMap.putString("playerName", playerData.getPlayerName());
        dataMap.putBoolean("fastForward", playerData.isFastForward());
        dataMap.putBoolean("fastForwardEnabled", playerData.isFastForwardEnabled());
        dataMap.putBoolean("resetEnabled", playerData.isResetEnabled());
        dataMap.putBoolean("superFast", playerData.isSuperFast());
        dataMap.putString("language", getPlayerLanguage());
        dataMap.putAsset("simpleSequence", sequenceAsset);
        dataMap.putLong("timestamp", System.currentTimeMillis());
        PutDataRequest request = putDataMapRequest.asPutDataRequest();

        if(mGoogleApiClient != null)
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
    }
    /**
     * The language is already part of the sequence data item, so resending that item carries the
     * change.
     */
    public void sendChangeLanguage(String language) {
        sendUpdatedSimpleSequnce();
    }


    @Override
    public void onConnected(Bundle bundle) {

        if(!mLoaded) {
            PendingResult<NodeApi.GetLocalNodeResult> nodePendingResult =  Wearable.NodeApi.getLocalNode(mGoogleApiClient);

            nodePendingResult.setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
                @Override
                public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                    mLocalNodeId = getLocalNodeResult.getNode().getId();
                }
            });

            PendingResult<DataItemBuffer> pendingResult = Wearable.DataApi.getDataItems(mGoogleApiClient);

            //Loads the simple sequence stored in the data layer.
            pendingResult.setResultCallback(new ResultCallback<DataItemBuffer>() {
                @Override
                public void onResult(DataItemBuffer dataItems) {
                    if (dataItems.getCount() == 0) {
                        postDataLoaded();
                    }

                    for (int i = 0; i < dataItems.getCount(); i++) {

                        DataItem dataItem = dataItems.get(i);
                        if (dataItem.getUri().getPath().compareTo("/simpleSequence") == 0) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItems.get(i));
                            try {
                                String remoteName = dataMapItem.getDataMap().getString("playerName");
                                boolean remoteFastForward = dataMapItem.getDataMap().getBoolean("fastForward");
                                boolean remoteResetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                                boolean remoteFastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                                boolean remoteSuperFast = dataMapItem.getDataMap().getBoolean("superFast");
                                String language = dataMapItem.getDataMap().getString("language");

                                boolean fromThisNode;

                                // A node's data item URI has that node's id as its host, which is
                                // how items written by this device are told apart.
                                if (mLocalNodeId == null)
                                    fromThisNode = true;
                                else
                                    fromThisNode = mLocalNodeId.equalsIgnoreCase(dataMapItem.getUri().getHost());

                                Asset asset = dataMapItem.getDataMap().getAsset("simpleSequence");

                                final boolean finalFromThisNode = fromThisNode;
                                Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>() {
                                    @Override
                                    public void onResult(DataApi.GetFdForAssetResult getFdForAssetResult) {
                                        InputStream assetInputStream = getFdForAssetResult.getInputStream();

                                        final ArrayList<SimpleSequenceNode> newSimpleSequence = parseSimpleSequenceAsset(assetInputStream);
                                        getFdForAssetResult.release();
                                        ArrayList<SimpleSequenceNode> simpleSequence = new ArrayList<SimpleSequenceNode>(playerData.getSimpleSequence());

                                        boolean simpleSequenceMoreRecent = false;

                                        // With a local last time of 100 and a remote one of 200,
                                        // the local list is not more recent and the remote one is
                                        // applied; with equal times the local list is kept.
                                        if(simpleSequence.size() != 0) {
                                            // The remote list is applied only when its last entry
                                            // is strictly newer than the local one, or when the
                                            // local list is empty. An empty remote list is older
                                            // than any local one.
                                            simpleSequenceMoreRecent = newSimpleSequence.isEmpty() || !(simpleSequence.get(simpleSequence.size() - 1).time < newSimpleSequence.get(newSimpleSequence.size() - 1).time);
                                        }


                                        // Settings from another device are applied through setters
                                        // that save only on change. setLanguage's replay runs only
                                        // when data is already marked loaded, since changeLanguage
                                        // returns early otherwise.
                                        if (!finalFromThisNode) {

                                            Timber.d("Not from this node.");
                                            if (getPlayerLanguage() != null && !getPlayerLanguage().equalsIgnoreCase(language)) {
                                                setLanguage(language);
                                            }

                                            setRewindEnabled(remoteResetEnabled);
                                            setSuperFast(remoteSuperFast);
                                            setFastForwardEnabled(remoteFastForwardEnabled);
                                            setFastState(remoteFastForward);
                                            playerData.setPlayerName(remoteName);

                                            if(!simpleSequenceMoreRecent) {
                                                Timber.d("Current more recent in fist run.");
                                                updateSimpleSequence(newSimpleSequence);
                                            }
                                        }

                                        // Loading is reported finished only after the asset has
                                        // been read, so listeners see any remote progress already
                                        // applied.
                                        postDataLoaded();
                                    }
                                });
                            } catch (Exception e) {
                                Timber.e("Hit exception in onResult for pendingResult callback: " + e);
                            }
                        }
                        else {
                            postDataLoaded();
                        }
                    }
                    dataItems.release();
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection still counts as loaded, so waiting callers go on with local data.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        postDataLoaded();
    }

    /**
     * Finds the first position where the two lists name different waypoints; entries with a null
     * waypoint, such as text inputs, count as equal. Local [Start, A, B] against remote [Start, A,
     * C, D] gives 2: the story is rewound to reopen the choice before B, C is replayed silently
     * and D non-silently, so only the newest step is scheduled.
     */
    public void updateSimpleSequence(ArrayList<SimpleSequenceNode> newSimpleSequence) {

        Timber.d("updateSimpleSequence() called with: newSimpleSequence = [" + newSimpleSequence + "]");
        ArrayList<SimpleSequenceNode> simpleSequence = new ArrayList<SimpleSequenceNode>(playerData.getSimpleSequence());
        int deltaIndex = newSimpleSequence.size();

        for(int i = 0; i < newSimpleSequence.size(); i++) {
            if(i >= simpleSequence.size() || ((simpleSequence.get(i).wayPoint != null && newSimpleSequence.get(i).wayPoint != null) && !simpleSequence.get(i).wayPoint.equals(newSimpleSequence.get(i).wayPoint))) {
                Timber.d("deltaIndex is: " + i);
                deltaIndex = i;
                break;
            }
        }

        if(deltaIndex < simpleSequence.size()) {
            Timber.d("deltaIndex smaller than simpleSequence, rewinding");
            SimpleSequenceNode nodeToUndo = simpleSequence.get(deltaIndex);
            Timber.d("Resetting to index: " + nodeToUndo.i);

            // node.i is the sequence length at the time of that trigger, so i - 1 is the choice it
            // decided; rewinding there crops after the choice and clears its decision.
            if(nodeToUndo.i == 0) {
                resetToIndex(nodeToUndo.i);
            }
            else {
                resetToIndex(nodeToUndo.i - 1);
            }
        }

        // When the remote list is a shorter prefix of the local one, deltaIndex equals the remote
        // size, so the local progress is rewound and nothing is replayed.
        if(deltaIndex < newSimpleSequence.size()) {
            Timber.d("Playing forward");
            for(int i = deltaIndex; i < newSimpleSequence.size(); i++) {
                SimpleSequenceNode node = newSimpleSequence.get(i);

                //if it has text input then it needs to run SetTextInput through the data all the time.
                if(node.wayPoint != null ) {
                    Timber.d("Trigger waypoint: " + node.wayPoint);
                    boolean isSilent = true;
                    if(i == newSimpleSequence.size() - 1) {
                        isSilent = false;
                    }

                    triggerWayPoint(node.wayPoint, false, isSilent, node.time, node.seed );
                }
                if(node.textInput != null) {
                    Timber.d("Set text input: " + node.textInput);
                    setTextInput(node.textInput, node.line, true);
                }

            }
        }
        postStoryWasUpdated();
    }



    /**
     * message is sent as the message path with no payload to every connected node. When none are
     * connected, a one-shot listener sends it to the first node that connects and then removes
     * itself.
     */
    public void sendNotificationToWear(final String message) {

        if(mGoogleApiClient == null) {
            Timber.e("Unable to send notification to wear");
            return;
        }

        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        boolean connected;
                        if(result.getNodes().size() > 0){
                            connected = true;
                        }else{
                            connected = false;
                        }

                        if(connected) {
                            for (Node n : result.getNodes()) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, n.getId(),
                                        message, null);
                            }
                        }
                        else {
                            Wearable.NodeApi.addListener(mGoogleApiClient, new NodeApi.NodeListener() {

                                @Override
                                public void onPeerConnected(Node node) {
                                    mWearNodeID = node.getId();
                                    Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearNodeID,
                                            message, null);
                                    Wearable.NodeApi.removeListener(mGoogleApiClient, this);

                                }
                                @Override
                                public void onPeerDisconnected(Node node) {


                                }
                            });
                        }
                    }
                });
    }

    public void resetSimpleSequence() {
    }


    /**
     * Looks up the reachable nodes that advertise the lifeline_story capability once, and keeps a
     * listener for later changes; both paths update mWearNodeID.
     */
    public void findWearNode()  {
        Wearable.CapabilityApi.getCapability(
                mGoogleApiClient, LIFELINE_STORY,
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult result) {
                        updateWearNode(result.getCapability());
                    }
                }
        );


        CapabilityApi.CapabilityListener capabilityListener =
                new CapabilityApi.CapabilityListener() {
                    @Override
                    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                        updateWearNode(capabilityInfo);
                    }
                };


        Wearable.CapabilityApi.addCapabilityListener(
                mGoogleApiClient,
                capabilityListener,
                LIFELINE_STORY);
    }

    private void updateWearNode(CapabilityInfo capabilityInfo) {
        Set<Node> connectedNodes = capabilityInfo.getNodes();

        mWearNodeID = pickBestNodeId(connectedNodes);
        Timber.d("found wearNodeID: " + mWearNodeID);
    }

    /**
     * Returns the first nearby node; otherwise the last node iterated, or null for an empty set.
     */
    private String pickBestNodeId(Set<Node> nodes) {
        String bestNodeId = null;
        // Find a nearby node or pick one arbitrarily
        for (Node node : nodes) {
            if (node.isNearby()) {
                return node.getId();
            }
            bestNodeId = node.getId();
        }
        return bestNodeId;
    }

}
