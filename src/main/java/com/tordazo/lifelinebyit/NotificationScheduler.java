/*
 * Receives the game's own broadcasts and, depending on the intent action, either posts
 * notifications or advances the story. A numeric action (one that the floating-point pattern
 * accepts) carries a message, title, choice identifier and id in its extras. It is posted either
 * as one inbox notification listing up to four recent messages, or as a separate grouped
 * notification per message. Choice buttons and the delete action build broadcasts back to this
 * same receiver: a tapped choice arrives with the choice identifier as its action and advances the
 * story through StoryDataPhone, and a dismissal arrives as "dismissed:" plus the id. The
 * recent-message list is cleared on dismissal, on a choice and while the app is visible, and grows
 * only when an inbox notification is built.
 */
package com.tordazo.lifelinebyit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;
import java.util.regex.Pattern;

public class NotificationScheduler extends BroadcastReceiver {

    /**
     * Recent messages shown in the inbox layout, fetched from StoryDataPhone at the start of each
     * handled broadcast. New entries go at the end and the oldest sits at index 0, which is the
     * one dropped once more than four are held.
     */
    List<NotificationUpdateObject> currentIntents;

    /**
     * Group key for the per-message notifications so the system can bundle them; the inbox
     * notification sets no group.
     */
    static final String GROUP_KEY_TAYLOR = "group_taylor_communications";

    /**
     * Held while onReceive waits for the story data, so that the process lives on until the
     * broadcast has been handled.
     */
    PendingResult pendingResult;

    /**
     * Pieces from which fpRegex is assembled: decimal digits, hex digits and a decimal exponent
     * such as e+10.
     */
    final String Digits = "(\\p{Digit}+)";
    final String HexDigits = "(\\p{XDigit}+)";
    final String Exp = "[eE][+-]?(\\p{Digit}+)";

    // Matches any string that parses as a floating point number
    final String fpRegex =
            ("[\\x00-\\x20]*" + "[+-]?" + "(NaN|Infinity|"
                    + "(((" + Digits + "(\\.)?(" + Digits + "?)"
                    + "(" + Exp + ")?)|"
                    + "(\\.(" + Digits + ")(" + Exp + ")?)|"
                    + "(((0[xX]" + HexDigits + "(\\.)?)|"
                    + "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + "))"
                    + "[pP][+-]?" + Digits + "))"
                    + "[fFdD]?))" + "[\\x00-\\x20]*");

    /**
     * Called when the NotificationScheduler receives a broadcast Intent
     *
     * @param fContext The context of the application, which has triggered the incoming Intent
     * @param fIntent The incoming intent which is telling us to post a notification
     */

    @Override
    public void onReceive(final Context fContext, final Intent fIntent) {

        // onReceive can run before the story data has loaded, for example after the process was
        // restarted by a pending broadcast. It retries with the same intent every 500 ms until
        // loading finishes, and nothing below runs on the unloaded data. The broadcast stays open
        // until then.
        if (!StoryData.getInstance(fContext).isDataLoaded()) {
            // Only the first pass claims the async result; later retries reuse the one held in the
            // field, which is finished at the end of the pass that finds the data loaded.
            if (pendingResult == null) {
                pendingResult = goAsync();
            }
            // new Handler() binds to the current thread's looper, and onReceive runs on the main
            // thread, so each retry runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReceive(fContext, fIntent);
                }
            }, 500);
            return;
        }




        currentIntents = StoryDataPhone.getInstance(fContext).getCurrentNotifications();

        // Chooses between the single inbox notification and one notification per message.
        boolean inboxStyleNotifications = StoryData.getInstance(fContext).getInboxStyleNotifications();


        // Pattern.matches requires the whole action to match, so "17" or "3.5" selects this branch
        // while "dismissed:17" or a non-numeric choice identifier does not.
        if (Pattern.matches(fpRegex, fIntent.getAction())) { // A numeric action carries a new message to post
            String message = fIntent.getStringExtra("message");
            String identifier = fIntent.getStringExtra("identifier");
            String title = fIntent.getStringExtra("title");
            String wearBody = fIntent.getStringExtra("wearBody");
            // A missing id defaults to 0. The id becomes the notification id in per-message mode
            // and is embedded in the dismissal action in both modes.
            int id = fIntent.getIntExtra("id", 0);

            Intent replyIntent;

            Intent dismissIntent;

            if (wearBody == null) {
                wearBody = StoryData.getInstance(fContext).lookUpWord("story_incoming_communication");
            }

            // A missing or empty message posts nothing and leaves the list as it is, but still
            // reaches the finish of any held async result.
            if (message != null && !message.isEmpty()) {
                // While the game screen is visible, no notification is posted and the inbox
                // history is reset, so the next inbox notification starts from a single line.
                if (LifeLineApplication.isActivityVisible()) {
                    currentIntents.clear();
                } else if (inboxStyleNotifications) {

                    PendingIntent choiceOnePI = null;

                    PendingIntent choiceTwoPI = null;

                    // Choices for the current story point. The respond branches below read entries
                    // 0 and 1, so a message containing the respond word needs at least two
                    // choices.
                    List<Action> choices = StoryData.getInstance(fContext).getChoices(identifier);

                    // TODO: This needs to be broken out in to some sub methods.
                    if (message.contains(StoryData.getInstance(fContext).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(fContext).lookUpWord("story_my_name_is"))) {
                        // Both reply broadcasts use request code 0 and no flags, yet remain
                        // distinct PendingIntents because their actions differ. When tapped, the
                        // action matches neither the numeric nor the dismissed: case and goes to
                        // triggerWayPointFromNotification. Messages containing the name prompt get
                        // no buttons, even if they also contain the respond word.
                        replyIntent = new Intent(fContext, NotificationScheduler.class);
                        replyIntent.setAction(choices.get(0).identifier);
                        choiceOnePI = PendingIntent.getBroadcast(fContext, 0, replyIntent, 0);

                        replyIntent = new Intent(fContext, NotificationScheduler.class);
                        replyIntent.setAction(choices.get(1).identifier);
                        choiceTwoPI = PendingIntent.getBroadcast(fContext, 0, replyIntent, 0);
                    }

                    // Tapping the notification opens SplashActivity on top of the parent stack
                    // declared for it, so Back follows that stack.
                    Intent mainIntent = new Intent(fContext, SplashActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(fContext);
                    stackBuilder.addParentStack(SplashActivity.class);
                    stackBuilder.addNextIntent(mainIntent);

                    // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for request 0 and
                    // creates a fresh one.
                    PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

                    dismissIntent = new Intent(fContext, NotificationScheduler.class);
                    // The id in the action makes each dismissal PendingIntent distinct per
                    // message; any action containing dismissed: just clears the history.
                    dismissIntent.setAction("dismissed:" + id);

                    PendingIntent dismissPI = PendingIntent.getBroadcast(fContext, 0, dismissIntent, 0);

                    // Expanded layout, filled in with the history rows and choice buttons after it
                    // is attached to the notification. This still takes effect because RemoteViews
                    // records each change on the same object and notify is called last.
                    RemoteViews contentView = new RemoteViews(fContext.getPackageName(), R.layout.notification_action_layout);

                    // setNumber counts the history before the new message is added, plus one for
                    // it. PRIORITY_MAX ranks this notification above others, and VISIBILITY_PUBLIC
                    // shows its full content on the lock screen.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(fContext)
                            .setSmallIcon(R.drawable.ic_stat_notification_icon)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setDeleteIntent(dismissPI)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setColor(Color.parseColor("#8F273D"))
                            .setContentText(Html.fromHtml(message))
                            .setNumber(currentIntents.size()+1)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setLocalOnly(true)
                            .setContentIntent(notificationPendingIntent);

                    // Android O and later require a channel id; this posts on the channel whose id
                    // is default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        builder.setChannelId("default");
                    }

                    Notification inboxNotification = builder.build();

                    // bigContentView exists from Jelly Bean on; older versions show only the
                    // collapsed contentView set below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        inboxNotification.bigContentView = contentView;
                    }


                    TypedArray a = fContext.obtainStyledAttributes(R.style.NotificationText, new int[]{android.R.attr.textColor});
                    a.getColor(0, Color.BLACK);
                    a.recycle();

                    // Collapsed view showing only the newest message. It is a separate RemoteViews
                    // from the expanded one, so their row settings do not mix.
                    RemoteViews standardView = new RemoteViews(fContext.getPackageName(), R.layout.notification_action_layout);
                    standardView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                    standardView.setTextViewText(R.id.notificationTitle, title);
                    standardView.setTextColor(R.id.notificationSmallText, Color.BLACK);
                    standardView.setTextViewText(R.id.notificationSmallText, Html.fromHtml(message));
                    standardView.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);


                    inboxNotification.contentView = standardView;


                    contentView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                    contentView.setTextViewText(R.id.notificationTitle, title);

                    // Ordinary messages are stored with the respond prompt stripped, so inbox rows
                    // hold only story text. A name-prompt message is stored whole, and only if no
                    // entry already has the same text ignoring case, so a repeated prompt does not
                    // fill the list.
                    if (!message.contains(StoryData.getInstance(fContext).lookUpWord("story_my_name_is"))) {
                        currentIntents.add(new NotificationUpdateObject(message.replace(StoryData.getInstance(fContext).lookUpWord("story_respond"), ""), id));
                    } else {
                        boolean currentMessage = true;
                        for (int i = 0; i < currentIntents.size(); i++) {
                            if (currentIntents.get(i).message.equalsIgnoreCase(message)) {
                                currentMessage = false;

                            }
                        }

                        if (currentMessage) {
                            currentIntents.add(new NotificationUpdateObject(message, id));
                        }
                    }
                    // List of inbox text references so they can be added to dynamically
                    int[] notificationInboxTextReferences = new int[]{R.id.notificationText, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4};

                    // Only one entry is dropped per call, which holds the list at four as long as
                    // it held at most four before. For example, four entries plus a new one make
                    // five, index 0 is removed, and the four rows show the rest oldest first.
                    if (currentIntents.size() > 4) {
                        currentIntents.remove(0);
                    }
                    for (int c = 0, currentIntentsSize = currentIntents.size(); c < currentIntentsSize; c++) {
                        NotificationUpdateObject intent = currentIntents.get(c);
                        // The guard keeps the index inside the four row ids if the list holds more
                        // than four.
                        if (c < 4) {
                            contentView.setTextColor(notificationInboxTextReferences[c], Color.BLACK);
                            contentView.setTextViewText(notificationInboxTextReferences[c], Html.fromHtml(intent.message));
                            contentView.setViewVisibility(notificationInboxTextReferences[c], View.VISIBLE);
                        }
                    }

                    // Same condition as the one that built the reply PendingIntents, so the
                    // buttons here are always given the intents created above.
                    if (message.contains(StoryData.getInstance(fContext).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(fContext).lookUpWord("story_my_name_is"))) {
                        if (currentIntents.size() > 3) {  // Hide previous inbox item if new item comes in
                            contentView.setViewVisibility(R.id.notificationText, View.GONE);
                        }
                        contentView.setViewVisibility(R.id.choices, View.VISIBLE);
                        contentView.setTextViewText(R.id.choiceOne, Html.fromHtml(choices.get(0).shorter));
                        contentView.setOnClickPendingIntent(R.id.choiceOne, choiceOnePI);
                        contentView.setTextViewText(R.id.choiceTwo, Html.fromHtml(choices.get(1).shorter));
                        contentView.setOnClickPendingIntent(R.id.choiceTwo, choiceTwoPI);

                        contentView.setViewVisibility(R.id.action_divider, View.VISIBLE);
                    }

                    NotificationManager notificationManager = (NotificationManager) fContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Every inbox post uses notification id 0, so each one replaces the previous
                    // inbox notification rather than adding another.
                    notificationManager.notify(0, inboxNotification);
                } else {

                    // Per-message mode: each message becomes its own notification under its id,
                    // grouped by GROUP_KEY_TAYLOR, and the history list is not touched.
                    dismissIntent = new Intent(fContext, NotificationScheduler.class);
                    dismissIntent.setAction("dismissed:"+id);

                    PendingIntent dismissPI = PendingIntent.getBroadcast(fContext, 0, dismissIntent, 0);

                    Intent mainIntent = new Intent(fContext, SplashActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(fContext);
                    stackBuilder.addParentStack(SplashActivity.class);
                    stackBuilder.addNextIntent(mainIntent);

                    // FLAG_UPDATE_CURRENT keeps any existing PendingIntent for request 0 and
                    // refreshes its extras, whereas the inbox branch replaces it.
                    PendingIntent mainPI = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    List<Action> choices = StoryData.getInstance(fContext).getChoices(identifier);
                    PendingIntent choiceOnePI = null;
                    PendingIntent choiceTwoPI = null;

                    if (message.contains(StoryData.getInstance(fContext).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(fContext).lookUpWord("story_my_name_is"))) {
                        replyIntent = new Intent(fContext, NotificationScheduler.class);
                        replyIntent.setAction(choices.get(0).identifier);
                        choiceOnePI = PendingIntent.getBroadcast(fContext, 0, replyIntent, 0);

                        replyIntent = new Intent(fContext, NotificationScheduler.class);
                        replyIntent.setAction(choices.get(1).identifier);
                        choiceTwoPI = PendingIntent.getBroadcast(fContext, 0, replyIntent, 0);

                    }


                    // The collapsed text here is the raw message rather than Html-parsed, and no
                    // priority is set, so this notification uses the default ranking.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(fContext)
                            .setSmallIcon(R.drawable.ic_stat_notification_icon)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setDeleteIntent(dismissPI)
                            .setColor(Color.parseColor("#8F273D"))
                            .setContentText(message)
                            .setLocalOnly(true)
                            .setGroup(GROUP_KEY_TAYLOR)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setContentIntent(mainPI);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        builder.setChannelId("default");
                    }

                    Notification pushNotification = builder.build();

                    TypedArray a = fContext.obtainStyledAttributes(R.style.NotificationText, new int[]{android.R.attr.textColor});
                    a.getColor(0, Color.BLACK);
                    a.recycle();

                    RemoteViews contentView = new RemoteViews(fContext.getPackageName(), R.layout.notification_action_layout);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pushNotification.bigContentView = contentView;
                    }

                    RemoteViews standardView = new RemoteViews(fContext.getPackageName(), R.layout.notification_action_layout);

                    standardView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                    standardView.setTextViewText(R.id.notificationTitle, title);
                    standardView.setTextColor(R.id.notificationSmallText, Color.BLACK);
                    standardView.setTextViewText(R.id.notificationSmallText, Html.fromHtml(message));
                    standardView.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);


                    contentView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                    contentView.setTextViewText(R.id.notificationTitle, title);
                    contentView.setTextColor(R.id.notificationText, Color.BLACK);
                    contentView.setTextViewText(R.id.notificationText, Html.fromHtml(message));
                    contentView.setViewVisibility(R.id.notificationText, View.VISIBLE);

                    pushNotification.contentView = standardView;

                    // Reply buttons appear only in the expanded view; the collapsed standardView
                    // keeps the full message, including the prompt.
                    if (message.contains(StoryData.getInstance(fContext).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(fContext).lookUpWord("story_my_name_is"))) {
                        contentView.setViewVisibility(R.id.choices, View.VISIBLE);
                        contentView.setTextViewText(R.id.choiceOne, Html.fromHtml(choices.get(0).shorter));
                        contentView.setOnClickPendingIntent(R.id.choiceOne, choiceOnePI);
                        contentView.setTextViewText(R.id.choiceTwo, Html.fromHtml(choices.get(1).shorter));
                        contentView.setOnClickPendingIntent(R.id.choiceTwo, choiceTwoPI);

                        contentView.setViewVisibility(R.id.action_divider, View.VISIBLE);

                        // Drop the respond prompt from the expanded text, the choices are shown as buttons
                        contentView.setTextViewText(R.id.notificationText, Html.fromHtml(message.replace(StoryData.getInstance(fContext).lookUpWord("story_respond"), "")));
                    }

                    NotificationManager notificationManager = (NotificationManager) fContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Posting under the message id keeps earlier messages on screen; a later
                    // message with the same id replaces its predecessor.
                    notificationManager.notify(id, pushNotification);
                }
            }
        } else if (fIntent.getAction().contains("dismissed:")) {
            // A dismissal only resets the history, so the next inbox notification counts from one.
            currentIntents.clear();
        } else {
            // Any other action is treated as a choice identifier from a reply button and passed to
            // the story engine; the history is then reset because the player has answered.
            StoryDataPhone.getInstance(fContext).triggerWayPointFromNotification(fIntent.getAction());
            currentIntents.clear();
        }
        // Reached on every branch that is not waiting, this closes the broadcast held since the
        // first retry. Clearing the field lets a later wait on this instance claim a new result.
        if (pendingResult != null) {
            pendingResult.finish();
            pendingResult = null;
        }
    }


    /**
     * Returns the notification icon that fits the version of the Android OS.
     *
     * @return The correct notification icon, based on the Android SDK Version.
     */
    private int getNotificationIcon() {
        // Lollipop and later get ic_stat_notification_icon; earlier versions get
        // android_notification_icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_notification_icon : R.drawable.android_notification_icon;
    }


    /**
     * One inbox line: the message text and the notification id it arrived with. Equality is not
     * overridden, so duplicate checks compare the message text directly.
     */
    public static class NotificationUpdateObject {
        public NotificationUpdateObject(String string, int id) {
            message = string;
            this.id = id;
        }

        String message;
        int id;
    }

}
