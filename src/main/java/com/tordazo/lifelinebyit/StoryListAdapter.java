/*
 * Feeds a ListView with the story's notification list, turning each LifeLineNotification into one
 * of several row layouts chosen by getItemViewType: an animated spinner, a pair of open choice
 * buttons, a past-choice or typed-response button that can open a rewind prompt, a text or year
 * input prompt, a game-over button, or a styled message line. getView reuses each convertView
 * through holder objects kept in the view's tag, and restyles them with fonts loaded once in the
 * constructor and the current StoryData font size. Unless super-fast mode is on, it fades in and
 * plays a sound for positions StoryActivity has not yet marked visible. Choice taps fade the
 * buttons out and then trigger a waypoint on the StoryData executor, while input prompts open
 * dialogs that hand the entered value to StoryDataPhone.setTextInput.
 */
package com.tordazo.lifelinebyit;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

public class StoryListAdapter extends BaseAdapter {

	Context context;
	/**
	 * Held by reference, not copied, so getCount and getView see whatever the owner adds later;
	 * entries may be null, and getView draws those as an empty text row.
	 */
	List<LifeLineNotification> notificationList;
	/**
	 * Used only by the game-over button, to log the story's $end variable.
	 */
	Logger LOGGER = new AnswersLogger();

	/**
	 * Loads the three typefaces once so every getView call and both dialogs reuse them. The
	 * super-fast flag is read only here, so a later change in StoryData takes effect only for a
	 * new adapter. The flag shortens the choice fade from 800 ms to 200 ms, and in getView it
	 * turns off the first-show fade and sound.
	 */
	public StoryListAdapter(Context context, List<LifeLineNotification> notificationList) {
		this.context = context;
		this.notificationList = notificationList;
		mInflater = LayoutInflater.from(context);
		mAudioEngine = AudioEngine.sharedInstance(context);
		tf = Typeface.createFromAsset(context.getAssets(), "fonts/Futura-Regular.ttf");
		tfT2 = Typeface.createFromAsset(context.getAssets(), "fonts/Prompt-Regular.ttf");
		tfHB = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Regular.ttf");

		this.superFast = StoryData.getInstance(context).isSuperFast();

		mBlackTextColor = Color.BLACK;
		mPastChoiceTextColor = Color.rgb(239, 234, 177);
		if (superFast) {
			mDuration = 200;
		} else {
			mDuration = 800;
		}
	}

	/**
	 * The ids 0 to 6 must each stay below getViewTypeCount, because ListView keeps one pool of
	 * recycled rows per id and uses the id as its index.
	 */
	public static final int TYPE_SPINNER = 0;
	public static final int TYPE_BUTTONS = 1;
	public static final int TYPE_SEAL = 5;
	public static final int TYPE_SYSTEM_MESSAGE = 2;
	public static final int TYPE_TEXT_INPUT = 3;
	public static final int TYPE_CHOICE_MADE = 4;
	public static final int TYPE_TEXT_RESPONSE = 6;

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever entries are inserted ahead of a row.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return notificationList.get(position);
	}

	@Override
	public int getCount() {
		return notificationList.size();
	}

	@Override
	public int getViewTypeCount() {
		// Seven covers the ids 0 to 6. Rows typed ITEM_VIEW_TYPE_IGNORE are not pooled by
		// ListView, so getView receives a null convertView for them.
		return 7;
	}

	Typeface tf;
	Typeface tfT2;
	Typeface tfHB;
	boolean superFast;
	private AudioEngine mAudioEngine;
	int mDuration;
	private LayoutInflater mInflater;
	int mBlackTextColor;
	int mPastChoiceTextColor;

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so the list shows no selection and fires no item
		// clicks; all interaction goes through the buttons' own listeners.
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// Stays -1 for the made-choice, text-input and response rows, which pick no sound of their
		// own.
		int soundID = -1;
		// Null or out-of-range entries get a blank text row. getItemViewType types these as
		// ITEM_VIEW_TYPE_IGNORE, and the early return also skips the fade and sound at the end.
		if (position >= notificationList.size() || notificationList.get(position) == null) {
			if (convertView == null) {
				rowView = mInflater.inflate(R.layout.text, parent, false);
				TextView messageBody = (TextView) rowView.findViewById(R.id.title);
				messageBody.setText("");
			} else {
				rowView = convertView;
			}
			return rowView;
		}

		int rowType = getItemViewType(position);
		LifeLineNotification notification = notificationList.get(position);
		String category = notification.category;
		// Looked up for every row type, but only the choice branches read it, and they index
		// actions 0 and 1, so a choice category needs at least two actions.
		final List<Action> actions = StoryData.getInstance(context).getChoices(category);

		switch (rowType) {
			case TYPE_SPINNER:
				SpinnerHolder spinnerHolder;
				if (convertView == null) {
					spinnerHolder = new SpinnerHolder();
					rowView = mInflater.inflate(R.layout.spinner, parent, false);
					spinnerHolder.spinner = (ImageView) rowView.findViewById(R.id.spinner_anim);
					rowView.setTag(spinnerHolder);
				} else {
					rowView = convertView;
					spinnerHolder = (SpinnerHolder) rowView.getTag();
				}
				// The spinner row returns early, so its frame animation restarts on each bind and
				// it never gets the fade-in, sound or visibility mark.
				AnimationDrawable frameAnimation = (AnimationDrawable) spinnerHolder.spinner.getDrawable();
				frameAnimation.start();
				return rowView;
			case TYPE_BUTTONS:
				final ChoiceHolder choiceHolderUnmade;
				if (convertView == null) {
					choiceHolderUnmade = new ChoiceHolder();
					rowView = mInflater.inflate(R.layout.choice, parent, false);
					choiceHolderUnmade.choice1 = (Button) rowView.findViewById(R.id.buttonchoice1);
					choiceHolderUnmade.choice2 = (Button) rowView.findViewById(R.id.buttonchoice2);
					choiceHolderUnmade.choiceLayout = (RelativeLayout) rowView.findViewById(R.id.choice_layout);
					rowView.setTag(choiceHolderUnmade);
				} else {
					rowView = convertView;
					choiceHolderUnmade = (ChoiceHolder) rowView.getTag();
				}

				String title1 = actions.get(0).title;
				String choiceText1 = null;
				if (title1.contains("^")) {
					choiceText1 = title1.split("\\^")[0];
				} else {
					choiceText1 = title1;
				}

				String title2 = actions.get(1).title;
				String choiceText2 = null;
				if (title2.contains("^")) {
					choiceText2 = title2.split("\\^")[0];
				} else {
					choiceText2 = title2;
				}

				// A recycled choice row may have been faded to 0 by an earlier tap, so opacity is
				// restored before it is shown again.
				choiceHolderUnmade.choiceLayout.setAlpha(1);

				choiceHolderUnmade.choice1.setTextColor(Color.parseColor("#988a69"));
				choiceHolderUnmade.choice1.setText(Html.fromHtml(choiceText1));
				choiceHolderUnmade.choice1.setTextSize(StoryData.getInstance(context).loadFontSize(context));
				choiceHolderUnmade.choice1.setTypeface(tf);
				if (!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")) {
					choiceHolderUnmade.choice1.setTypeface(tf);
				}
				choiceHolderUnmade.choice1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAudioEngine.playSound(R.raw.message_outgoing, context);
						StoryActivity.getInstance().setLastShowMessageTime(1.5);
						// Both listeners are cleared before the fade so a second tap on either
						// button cannot start another waypoint. The waypoint is triggered on the
						// StoryData executor only after the fade ends.
						choiceHolderUnmade.choice1.setOnClickListener(null);
						choiceHolderUnmade.choice2.setOnClickListener(null);
						choiceHolderUnmade.choiceLayout.animate().alpha(0).setDuration(mDuration).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// Runs off the UI thread. The identifier comes from the actions
								// list captured when this row was bound, not from a fresh lookup.
								StoryData.runWithExecutor(new Runnable() {
									@Override
									public void run() {
										StoryData.getInstance(context).triggerWayPoint(actions.get(0).identifier);
									}
								});

							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						}).start();
					}
				});

				choiceHolderUnmade.choice2.setTextColor(Color.parseColor("#988a69"));
				choiceHolderUnmade.choice2.setText(Html.fromHtml(choiceText2));
				choiceHolderUnmade.choice2.setTextSize(StoryData.getInstance(context).loadFontSize(context));
				choiceHolderUnmade.choice2.setTypeface(tf);
				if (!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")) {
					choiceHolderUnmade.choice2.setTypeface(tf);
				}
				// Mirrors the first button's listener, but triggers the second action.
				choiceHolderUnmade.choice2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mAudioEngine.playSound(R.raw.message_outgoing, context);
						StoryActivity.getInstance().setLastShowMessageTime(1.5);
						choiceHolderUnmade.choice1.setOnClickListener(null);
						choiceHolderUnmade.choice2.setOnClickListener(null);
						choiceHolderUnmade.choiceLayout.animate().alpha(0).setDuration(mDuration).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								StoryData.runWithExecutor(new Runnable() {
									@Override
									public void run() {
										StoryData.getInstance(context).triggerWayPoint(actions.get(1).identifier);
									}
								});
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						}).start();
					}
				});
				// The incoming sound is played only if the fade block at the end runs for this
				// position.
				soundID = R.raw.message_incoming_c;
				break;
			case TYPE_CHOICE_MADE:
				final MadeChoiceHolder choiceHolderMade;
				if (convertView == null) {
					choiceHolderMade = new MadeChoiceHolder();
					rowView = mInflater.inflate(R.layout.choice_made, parent, false);
					choiceHolderMade.choice1 = (Button) rowView.findViewById(R.id.buttonMadechoice1);
					rowView.setTag(choiceHolderMade);
				} else {
					rowView = convertView;
					choiceHolderMade = (MadeChoiceHolder) rowView.getTag();
				}
				choiceHolderMade.choice1.setTextColor(Color.parseColor("#988a69"));

				// Uses the text after the first '^' when a second part exists, and otherwise keeps
				// the whole title. For example, "A^B^C" shows "B", while "A^" splits to just ["A"]
				// and is shown unchanged as "A^".
				String choiceMade1 = actions.get(0).title;
				if (choiceMade1.contains("^")) {
					String[] parts = choiceMade1.split("\\^");
					if (parts.length >= 2) {
						choiceMade1 = parts[1];
					}
				}

				String madeChoice2 = actions.get(1).title;
				if (madeChoice2.contains("^")) {
					String[] parts = madeChoice2.split("\\^");
					if (parts.length >= 2) {
						madeChoice2 = parts[1];
					}
				}

				// getItemViewType picks this type only when a decision exists, so rows typed here
				// normally pass this check.
				if (notification.decision != null) {

					// The button is enabled only while rewind is on. The click handler checks the
					// same setting again before acting.
					if (StoryData.getInstance(context).getRewindEnabled()) {
						choiceHolderMade.choice1.setEnabled(true);
					} else {
						choiceHolderMade.choice1.setEnabled(false);
					}
					// Any decision other than the first action's identifier is shown as the second
					// action's label.
					if (notification.decision.equals(actions.get(0).identifier)) {
						choiceHolderMade.choice1.setText(Html.fromHtml(choiceMade1));
					} else {
						choiceHolderMade.choice1.setText(Html.fromHtml(madeChoice2));
					}
					choiceHolderMade.choice1.setTypeface(tf);
					choiceHolderMade.choice1.setTextSize(StoryData.getInstance(context).loadFontSize(context));
				}
				// position is captured final, so the rewind prompt receives this row's index in
				// notificationList.
				choiceHolderMade.choice1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (StoryData.getInstance(context).getRewindEnabled()) {
							mAudioEngine.playSound(R.raw.button_tap, context);

							StoryActivity.getInstance().showRewindConfirmation(position);

						}
					}
				});
				break;

			case TYPE_TEXT_INPUT:
				InputHolder inputHolder;
				if (convertView == null) {
					inputHolder = new InputHolder();
					rowView = mInflater.inflate(R.layout.name_entry, parent, false);
					inputHolder.myNameIs = (Button) rowView.findViewById(R.id.my_name_is);
					rowView.setTag(inputHolder);
				} else {
					rowView = convertView;
					inputHolder = (InputHolder) rowView.getTag();
				}

				inputHolder.myNameIs.setTextSize(StoryData.getInstance(context).loadFontSize(context));

				inputHolder.myNameIs.setTypeface(tf);
				// Matches a body of the form prompt<<textinput $var "[[a|b]]">>rest. For example,
				// a body of Name<<textinput $name "[[x|y]]">> captures "Name" as group 1 and
				// "$name" as group 2.
				final Pattern textInputPattern = Pattern.compile("^(.+?)<<textinput (.+?) \\\"\\[\\[(.+?)\\|(.+?)\\]\\]\\\">>(.*?)$");
				String[] promptMatches = StoryData.getInstance(context).regex(textInputPattern, notificationList.get(position).alertBody);
				// Falls back to "..." when nothing matched; the result is trimmed either way
				// before "<tap>" is appended.
				String prompt = "...";
				if (promptMatches.length > 0) {
					prompt = promptMatches[1];
				}
				prompt = prompt.trim();

				inputHolder.myNameIs.setText(prompt + ": <tap>");
				// A "$age" variable gets the year picker; any other variable, or no match at all,
				// gets the free-text dialog.
				inputHolder.myNameIs.setOnClickListener(promptMatches.length > 2 && promptMatches[2].equals("$age") ? new DateEntryClickListener(notification) : new TextEntryOnClickListener(notification, prompt));
				break;

			case TYPE_SYSTEM_MESSAGE:
				SystemMessageHolder systemMessageHolder;
				if (convertView == null) {
					systemMessageHolder = new SystemMessageHolder();
					rowView = mInflater.inflate(R.layout.single_button, parent, false);
					systemMessageHolder.button = (Button) rowView.findViewById(R.id.buttonSystemMessage);
					rowView.setTag(systemMessageHolder);
				} else {
					rowView = convertView;
					systemMessageHolder = (SystemMessageHolder) rowView.getTag();
				}
				systemMessageHolder.button.setTypeface(tf);
				systemMessageHolder.button.setTextSize(StoryData.getInstance(context).loadFontSize(context));
				// Shows the game-over screen first, then logs $end. A logging error is caught and
				// only written to Timber, so it cannot undo the screen change.
				systemMessageHolder.button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						mAudioEngine.playSound(R.raw.button_tap, context);
						StoryActivity.getInstance().showGameOver();
						String activeRoot = (String)StoryData.getInstance(context).playerData.getVariable("$end");
						try {
							LOGGER.logLevelStart(activeRoot);
						} catch (Exception e) {
							Timber.e(e, "Error logging placement");
						}
					}
				});

				soundID = R.raw.message_incoming_a;
				break;

			case TYPE_TEXT_RESPONSE:

				final MadeChoiceHolder responseHolder;
				if (convertView == null) {
					responseHolder = new MadeChoiceHolder();
					rowView = mInflater.inflate(R.layout.choice_made, parent, false);
					responseHolder.choice1 = (Button) rowView.findViewById(R.id.buttonMadechoice1);

					rowView.setTag(responseHolder);
				} else {
					rowView = convertView;
					responseHolder = (MadeChoiceHolder) rowView.getTag();
				}
				responseHolder.choice1.setTextColor(Color.parseColor("#988a69"));
				responseHolder.choice1.setTypeface(tf);
				responseHolder.choice1.setTextSize(StoryData.getInstance(context).loadFontSize(context));
				// Unlike the other text rows, the response body is set as plain text and is not
				// passed through Html.fromHtml.
				responseHolder.choice1.setText(notificationList.get(position).alertBody);
				responseHolder.choice1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (StoryData.getInstance(context).getRewindEnabled()) {
							mAudioEngine.playSound(R.raw.button_tap, context);

							StoryActivity.getInstance().showRewindConfirmation(position);

						}
					}
				});
				break;

			default:
				TextHolder textHolder;
				if (convertView == null) {
					textHolder = new TextHolder();
					rowView = mInflater.inflate(R.layout.text, parent, false);
					textHolder.title = (TextView) rowView.findViewById(R.id.title);
					textHolder.background = (ImageView) rowView.findViewById(R.id.textBackground);

					rowView.setTag(textHolder);
				} else {
					rowView = convertView;
					textHolder = (TextHolder) rowView.getTag();
				}

				// Strips the localized "story_respond" word from the body before any of the checks
				// below, so the bracket test sees the cleaned text.
				String notificationMessage = notificationList.get(position).alertBody.replace(StoryData.getInstance(context).lookUpWord("story_respond"), "");
				String speaker = notificationList.get(position).speaker;

				// This flag picks the bubble background and bottom margin. It is false only when
				// the next row is also a plain text row by the same speaker. For example, two
				// consecutive "tay" lines give the first a blank background with margin 0, and the
				// second the blue background with margin 10.
				boolean lastMessageByCharacter = false;
				if ((position + 1) >= notificationList.size()) {
					lastMessageByCharacter = true;
				} else if (getItemViewType(position + 1) == AdapterView.ITEM_VIEW_TYPE_IGNORE && notificationList.get(position + 1) != null &&
							 notificationList.get(position + 1).speaker.equals(speaker)) {
					lastMessageByCharacter = false;
				} else {
					lastMessageByCharacter = true;
				}

				// Default styling is applied first; every branch below then replaces the color,
				// and some also replace the margins and typeface.
				textHolder.title.setTextColor(MGMushParser.getCharacterColorFromLine(notificationMessage));
				textHolder.title.setTypeface(tf);
				textHolder.title.setTextSize(StoryData.getInstance(context).loadFontSize(context));
				// Margins change only if the title's layout params are MarginLayoutParams;
				// otherwise setMargins does nothing.
				setMargins(textHolder.title, 0, 10, 0, 20);
				textHolder.title.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

				// A body wrapped in brackets, such as "[offline]", is centered with no background
				// and uses the mono font, whatever the speaker. The length check keeps substring
				// from failing on an empty body.
				if (notificationMessage.length() > 0 &&
						notificationMessage.substring(0, 1).equals("[") &&
						notificationMessage.substring(notificationMessage.length() - 1).equals("]")) {
					setMargins(textHolder.title, 0, 20, 0, 30);
					textHolder.title.setTextColor(Color.parseColor("#7b935f"));
					textHolder.title.setGravity(Gravity.CENTER);
					textHolder.background.setImageResource(android.R.color.transparent);
					textHolder.title.setTypeface(tfHB);
				} else if (speaker.equalsIgnoreCase("hb")) {
					textHolder.title.setTextColor(Color.parseColor("#936c5b"));
					textHolder.background.setImageResource(lastMessageByCharacter ? R.drawable.dialog_background_orange : R.drawable.dialog_background_blank);
					setMargins(textHolder.title, 0, 0, 0, lastMessageByCharacter ? 10 : 0);
					textHolder.title.setTypeface(tfHB);
				} else if (speaker.equalsIgnoreCase("tay")) {
					textHolder.title.setTextColor(Color.parseColor("#5a88a0"));
					textHolder.background.setImageResource(lastMessageByCharacter ? R.drawable.dialog_background_blue : R.drawable.dialog_background_blank);
					setMargins(textHolder.title, 0, 0, 0, lastMessageByCharacter ? 10 : 0);
				} else if (speaker.equalsIgnoreCase("t2")) {
					textHolder.title.setTextColor(Color.parseColor("#7b935f"));
					textHolder.background.setImageResource(lastMessageByCharacter ? R.drawable.dialog_background_green : R.drawable.dialog_background_blank);
					setMargins(textHolder.title, 0, 0, 0, lastMessageByCharacter ? 10 : 0);
					textHolder.title.setTypeface(tfT2);
				} else if (speaker.equalsIgnoreCase("jar")) {
					textHolder.title.setTextColor(Color.parseColor("#888888"));
					textHolder.background.setImageResource(android.R.color.transparent);
				} else if (speaker.equalsIgnoreCase("system")) {
					textHolder.title.setTextColor(Color.parseColor("#888888"));
					textHolder.background.setImageResource(android.R.color.transparent);
				} else {
					textHolder.title.setTextColor(Color.parseColor("#888888"));
					textHolder.background.setImageResource(android.R.color.transparent);
				}

				// The text is set last, so any HTML markup in the body is rendered rather than
				// shown literally.
				textHolder.title.setText(Html.fromHtml(notificationMessage));

				soundID = R.raw.message_incoming_a;
				break;
		}

		// Fades in only rows StoryActivity has not marked visible. The mark is posted 250 ms later
		// on this thread's handler, so getView calls for the same position within that window fade
		// in and play the sound again.
		if (!superFast && !StoryActivity.getInstance().isPositionVisible(position)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					StoryActivity.getInstance().setPositionVisible(position);
				}
			},250);
			rowView.setAlpha(0);
			rowView.animate().alpha(1).setDuration(500).start();
			mAudioEngine.playSound(soundID, context);

		}

		return rowView;
	}

	/**
	 * Calls requestLayout so the new margins take effect on the next layout pass.
	 */
	private void setMargins (View view, int left, int top, int right, int bottom) {
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			p.setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	/**
	 * Order matters: SPINNER is checked first, and CHOICE rows are split by whether a decision
	 * exists. Bodies containing "gameover" win over "textinput", and the "response" type is tested
	 * last. Anything else returns AdapterView.ITEM_VIEW_TYPE_IGNORE, so plain text rows are not
	 * recycled by type.
	 */
	@Override
	public int getItemViewType(int position) {

		// Null or out-of-range positions also return ITEM_VIEW_TYPE_IGNORE, matching getView's
		// blank-row branch. For example, a notification of type "response" whose body contains
		// "gameover" becomes TYPE_SYSTEM_MESSAGE, because that test comes first.
		if (position < notificationList.size() && notificationList.get(position) != null) {
			LifeLineNotification notification = notificationList.get(position);
			if ((notificationList.get(position).alertBody).equalsIgnoreCase("SPINNER")) {
				return TYPE_SPINNER;
			} else if (((notificationList.get(position).alertBody).equalsIgnoreCase("CHOICE") ||
						(notificationList.get(position).getType()).equalsIgnoreCase("choice")) && (notification.decision == null)) {
				return TYPE_BUTTONS;
			} else if (((notificationList.get(position).alertBody).equalsIgnoreCase("CHOICE") ||
						(notificationList.get(position).getType()).equalsIgnoreCase("choice"))) {
				return TYPE_CHOICE_MADE;
			} else if (notificationList.get(position).alertBody.contains("gameover")) {
				return TYPE_SYSTEM_MESSAGE;
			} else if (notificationList.get(position).alertBody.contains("textinput")) {
				return TYPE_TEXT_INPUT;
			} else if (notificationList.get(position).getType().equalsIgnoreCase("response")) {
				return TYPE_TEXT_RESPONSE;
			} else {
				return AdapterView.ITEM_VIEW_TYPE_IGNORE;
			}
		} else {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
	}

	/**
	 * Opens a titleless dialog labelled with the prompt, and on OK passes the typed text with the
	 * notification's full alertBody to StoryDataPhone.setTextInput. Cancel only dismisses, so the
	 * row stays and can be tapped again.
	 */
	public class TextEntryOnClickListener implements View.OnClickListener {

		private LifeLineNotification waypoint;
		private String text;

		public TextEntryOnClickListener(LifeLineNotification waypoint, String text) {
			super();
			this.waypoint = waypoint;
			this.text = text;
		}

		public void onClick(View v) {

			// Dismissing by touching outside is turned off, so the dialog closes only through OK
			// or Cancel.
			final Dialog alertDialog = new Dialog(context);
			alertDialog.setCanceledOnTouchOutside(false);

			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View promptsView = mInflater.inflate(R.layout.name_entry_dialog, null);
			alertDialog.setContentView(promptsView);

			final EditText userInput = (EditText) alertDialog.findViewById(R.id.editTextDialogUserInput);

			TextView popupLabel = (TextView) promptsView.findViewById(R.id.popup_label);
			popupLabel.setTypeface(tf, Typeface.BOLD);
			popupLabel.setTextSize(StoryData.getInstance(context).loadFontSize(context));
			popupLabel.setText(text + ":");

			// The window is non-focusable while the fullscreen settings are applied, and that flag
			// is cleared before show so the EditText can still take keyboard input.
			alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// Below Jelly Bean fullscreen is set as a window flag; from Jelly Bean on it is set as
			// a system-UI flag on the decor view, which older releases do not support.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				alertDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			} else { // Jelly Bean and up
				alertDialog.getWindow().getDecorView()
					.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
			alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

			alertDialog.show();
			// The tint is applied after show, once the dialog's views are attached.
			userInput.getBackground().setColorFilter(Color.parseColor("#444444"), PorterDuff.Mode.SRC_ATOP);

			Button cancelButton = (Button) alertDialog.findViewById(R.id.name_dialog_cancel_button);
			cancelButton.setSelected(true);

			Button okButton = (Button) alertDialog.findViewById(R.id.name_dialog_ok_button);
			okButton.setText(StoryData.getInstance(context).lookUpWord("dialog_ok"));
			okButton.setTypeface(tf, Typeface.BOLD);
			okButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));
			cancelButton.setText(StoryData.getInstance(context).lookUpWord("dialog_cancel"));
			cancelButton.setTypeface(tf, Typeface.BOLD);
			cancelButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The whole textinput body is passed along with the typed text, and the dialog
					// closes right after. An empty entry is passed through unchanged.
					StoryDataPhone.getInstance(context).setTextInput(userInput.getText().toString(), waypoint.alertBody);
					alertDialog.dismiss();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Opens a year picker in the same dialog style and, on OK, hands the chosen year as a decimal
	 * string to StoryDataPhone.setTextInput; for example, the default 1980 is sent as "1980".
	 */
	public class DateEntryClickListener implements View.OnClickListener {
		private LifeLineNotification waypoint;

		public DateEntryClickListener(LifeLineNotification waypoint) {
			super();
			this.waypoint = waypoint;
		}

		public void onClick(View v) {
			final Dialog alertDialog = new Dialog(context);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View promptsView = mInflater.inflate(R.layout.date_entry_dialog, null);
			alertDialog.setContentView(promptsView);

			final NumberPicker userInput = (NumberPicker) alertDialog.findViewById(R.id.NumberPicker);

			// The picker only allows years from 1900 to 2015 and starts on 1980.
			userInput.setMinValue(1900);
			userInput.setMaxValue(2015);
			userInput.setValue(1980);

			TextView popupLabel = (TextView) promptsView.findViewById(R.id.popup_label);
			popupLabel.setTypeface(tf, Typeface.BOLD);
			popupLabel.setTextSize(StoryData.getInstance(context).loadFontSize(context));
			popupLabel.setText(StoryData.getInstance(context).lookUpWord("dialog_enter_year"));

			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				alertDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else { // Jelly Bean and up
				alertDialog.getWindow().getDecorView()
					.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN);
			}

			alertDialog.show();

			Button cancelButton = (Button) alertDialog
				.findViewById(R.id.name_dialog_cancel_button);
			cancelButton.setSelected(true);

			Button okButton = (Button) alertDialog
				.findViewById(R.id.name_dialog_ok_button);
			okButton.setText(StoryData.getInstance(context).lookUpWord("dialog_ok"));
			okButton.setTypeface(tf, Typeface.BOLD);
			okButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));

			cancelButton.setText(StoryData.getInstance(context).lookUpWord("dialog_cancel"));
			cancelButton.setTypeface(tf, Typeface.BOLD);
			cancelButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					StoryDataPhone.getInstance(context).setTextInput(userInput.getValue() + "", waypoint.alertBody);
					alertDialog.dismiss();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Each holder caches one layout's child views in the row's tag. getView casts the tag back to
	 * the holder type for that view type, so a layout must always be paired with the same holder.
	 */
	static class ChoiceHolder {
		public Button choice1;
		public Button choice2;
		public RelativeLayout choiceLayout;
	}

	/**
	 * Used for both made-choice and response rows, which both inflate choice_made. getView reaches
	 * choice1 through a MadeChoiceHolder reference, so this class's own choice1 field is the one
	 * that is set and read.
	 */
	static class MadeChoiceHolder extends ChoiceHolder {
		public Button choice1;
		public ImageView rewindOverlay;
	}

	/**
	 * Holds the name_entry row's prompt button, which both input listeners are attached to.
	 */
	static class InputHolder {
		public Button myNameIs;
		public RelativeLayout nameRow;
	}

	static class SpinnerHolder {
		public ImageView spinner;
	}

	/**
	 * Holds the message text and the background image that shows the speaker's bubble.
	 */
	static class TextHolder {
		public ImageView background;
		public TextView title;
	}

	static class SystemMessageHolder {
		public Button button;
	}

	static class SealHolder {
		public ImageView seal;
		public TextView sealText;
	}

}
