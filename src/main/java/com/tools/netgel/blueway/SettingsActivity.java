/*
 * Builds a settings screen whose checkboxes, two spinners and link rows read and write the stored
 * preferences and the static flags shared with BlueWayService, ActivityRecognizedService and
 * BlueWayBaseActivity. onCreate fills each control from preferences before attaching its listener.
 * Auto-start, sound, icon and log changes are saved at once, while language, interval and the
 * disable-service flag are only held in fields and statics. Leaving through Back or the back key
 * runs finishOrConfirm, which either finishes or shows a dialog that saves those three values and
 * broadcasts MainActivity.restartAction. Two BaseAdapter subclasses turn TreeMap entries into
 * spinner rows whose clicks set the pending language or interval.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tools.netgel.blueway.services.ActivityRecognizedService;
import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.BlueWaySpinner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SettingsActivity to customize service behavior.
 */
public class SettingsActivity extends BlueWayBaseActivity
{
    /**
     * Kept as a field because the language row click listeners inside LanguageAdapter set its
     * selection and open its dropdown or pass it to detachSpinner.
     */
    private BlueWaySpinner languageSpinner;
    /**
     * A field so the disable-service listener can enable, disable and tint it, and the interval
     * row listeners can select and open it.
     */
    private BlueWaySpinner intervalSpinner;
    /**
     * Pending language code. It is read from preferences in onCreate and replaced only when a
     * language row is clicked. finishOrConfirm compares it with currentLanguage, and the restart
     * dialog saves it.
     */
    private String languageCode;
    /**
     * Set to true by any toggle of the disable-service box and never set back to false by a second
     * toggle.
     */
    private Boolean serviceToggled = false;
    /**
     * Pending interval in seconds. The 10 is replaced in onCreate by the stored value, and a click
     * on an interval row sets it to that row's seconds.
     */
    private Integer intervalSeconds = 10;


    /**
     * AboutActivity
     * */
    public void AboutActivity (View view)
    {
        // Start about Activity
        Intent aboutIntent = new Intent(getBaseContext(), AboutActivity.class);
        // Starts AboutActivity without finishing, so this screen stays underneath and is shown
        // again when that one closes.
        startActivity(aboutIntent);
    }


    /**
     * Back
     * */
    public void Back(View view)
    {
        // Runs the same check as the back key in onKeyDown, so both exits handle unsaved language,
        // interval or service changes the same way.
        finishOrConfirm();
    }


    /**
     * PrivacyPolicy
     * */
    public void PrivacyPolicy(View view)
    {
        // Open privacy policy url
        WebActivity.url = "https://privacy-policy.example/";
        // The static WebActivity.url is assigned before the task starts, and the same value is
        // passed to GetPageTask.
        GetPageTask asyncTask = new GetPageTask(WebActivity.url, false);
        BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(80);
        // A new pool is built for this single task: 60 core threads, at most 80, idle threads kept
        // for 10 seconds, and a queue holding up to 80 waiting tasks.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, blockingQueue);
        asyncTask.executeOnExecutor(threadPoolExecutor);
        // shutdown lets the task already submitted run to completion but refuses new work, so the
        // pool's threads end once it is done.
        threadPoolExecutor.shutdown();
    }


    /**
     * RateApp
     * */
    public void RateApp(View view)
    {
        try
        {
            // The market: scheme is tried first. If no installed app handles it,
            // ActivityNotFoundException moves on to the web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        }
        catch (ActivityNotFoundException anfe)
        {
            try
            {
                // The same package id on the store's web page, which any installed browser can
                // open.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            catch (ActivityNotFoundException anfe1)
            {
                // Reached only when neither the store app nor a browser accepts the intent.
                showMessage("You don't have any app that can open this link");
            }
        }
    }


    /**
     * SendMail
     * */
    public void SendMail(View view)
    {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. Only the recipient is
        // filled in, with no subject or body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "developer@mail.example", null));
        // Wrapping the intent in a chooser shows a picker titled with R.string.send_mail every
        // time, instead of going straight to a default app.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_settings);
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // The translucent flag is cleared and system bar background drawing is enabled;
            // without both, the colour set next is not shown.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_blue));
        }

        // Load language
        loadLanguage(currentLanguage);

        // Select click layout
        LinearLayout linearLayoutLanguage = findViewById(R.id.linearLayoutLanguage);
        // Each of the five clickable rows gets click_selector as its background, which gives it
        // press feedback.
        linearLayoutLanguage.setBackgroundResource(R.drawable.click_selector);

        LinearLayout linearLayoutAbout = findViewById(R.id.linearLayoutAbout);
        linearLayoutAbout.setBackgroundResource(R.drawable.click_selector);

        LinearLayout linearLayoutRate = findViewById(R.id.linearLayoutRate);
        linearLayoutRate.setBackgroundResource(R.drawable.click_selector);

        LinearLayout linearLayoutPrivacyPolicy = findViewById(R.id.linearLayoutPrivacyPolicy);
        linearLayoutPrivacyPolicy.setBackgroundResource(R.drawable.click_selector);

        LinearLayout linearLayoutMail = findViewById(R.id.linearLayoutMail);
        linearLayoutMail.setBackgroundResource(R.drawable.click_selector);

        // Disable auto start
        final CheckBox checkBoxDisableAutoStart = findViewById(R.id.checkBoxDisableAutoStart);

        // When checked disable service
        final CheckBox checkBoxDisableService = findViewById(R.id.checkBoxDisableService);

        // Enable sound
        final CheckBox checkBoxEnableSound = findViewById(R.id.checkBoxEnableSound);

        // Hide icon
        final CheckBox checkBoxHideIcon = findViewById(R.id.checkBoxHideIcon);

        // Hide log
        final CheckBox checkBoxHideLog = findViewById(R.id.checkBoxHideLog);

        // Connect interval
        final TextView textViewInterval = findViewById(R.id.textViewInterval);

        // Connect interval details
        final TextView textViewIntervalDetails = findViewById(R.id.textViewIntervalDetails);

        // Intervals Spinner
        intervalSpinner = findViewById(R.id.spinnerInterval);

        // Setup languages map
        Map<Integer, LanguageItem> languages = new TreeMap<>();

        // Keys 0 to 9 are also spinner positions. The TreeMap keeps them sorted, the adapter lists
        // its entries in that order, and the switch below maps each code to the same number.
        // Adding a language means changing both places.
        languages.put(0, new LanguageItem("de-DE", getResources().getString(R.string.german)));

        languages.put(1, new LanguageItem("el-GR", getResources().getString(R.string.greek)));

        languages.put(2, new LanguageItem("en-GB", getResources().getString(R.string.english_gb)));

        languages.put(3, new LanguageItem("en-US", getResources().getString(R.string.english_us)));

        languages.put(4, new LanguageItem("es-ES", getResources().getString(R.string.spanish)));

        languages.put(5, new LanguageItem("fr-FR", getResources().getString(R.string.french)));

        languages.put(6, new LanguageItem("it-IT", getResources().getString(R.string.italian)));

        languages.put(7, new LanguageItem("pl-PL", getResources().getString(R.string.polish)));

        languages.put(8, new LanguageItem("ru-RU", getResources().getString(R.string.russian)));

        languages.put(9, new LanguageItem("tr-TR", getResources().getString(R.string.turkish)));

        // Setup languages adapter and create spinner
        final LanguageAdapter languageAdapter = new LanguageAdapter(this, R.layout.language_item, languages);
        languageSpinner = findViewById(R.id.spinnerLanguage);
        // The adapter already holds the entries from its constructor. clearItems followed by
        // addItems reloads the same ten entries rather than adding ten more, and
        // notifyDataSetChanged redraws them.
        languageSpinner.setAdapter(languageAdapter);
        // SRC_ATOP tints only the drawn pixels of the spinner background, colouring its arrow dark
        // grey.
        languageSpinner.getBackground().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
        languageAdapter.clearItems();
        languageAdapter.addItems(languages);
        languageAdapter.notifyDataSetChanged();

        // For example, a stored "fr-FR" selects position 5, the TreeMap entry with key 5. A code
        // not listed selects position 2 (en-GB). setSelection does not change languageCode; only a
        // row click does.
        languageCode = preferences.getLanguage();
        switch (languageCode)
        {
            case "de-DE": languageSpinner.setSelection(0); break;
            case "el-GR": languageSpinner.setSelection(1); break;
            case "en-GB": languageSpinner.setSelection(2); break;
            case "en-US": languageSpinner.setSelection(3); break;
            case "es-ES": languageSpinner.setSelection(4); break;
            case "fr-FR": languageSpinner.setSelection(5); break;
            case "it-IT": languageSpinner.setSelection(6); break;
            case "pl-PL": languageSpinner.setSelection(7); break;
            case "ru-RU": languageSpinner.setSelection(8); break;
            case "tr-TR": languageSpinner.setSelection(9); break;
            default: languageSpinner.setSelection(2); break;
        }

        // Interval map
        Map<Integer, IntervalItem> intervals = new TreeMap<>();

        // Keys 0 to 4 are spinner positions, mapped to 5, 10, 15, 20 and 30 seconds, and the
        // switch below must match them.
        intervals.put(0, new IntervalItem(5, getResources().getString(R.string.five_seconds)));

        intervals.put(1, new IntervalItem(10, getResources().getString(R.string.ten_seconds)));

        intervals.put(2, new IntervalItem(15, getResources().getString(R.string.fifteen_seconds)));

        intervals.put(3, new IntervalItem(20, getResources().getString(R.string.twenty_seconds)));

        intervals.put(4, new IntervalItem(30, getResources().getString(R.string.thirty_seconds)));

        // Setup intervals adapter and create spinner
        final IntervalAdapter intervalAdapter = new IntervalAdapter(this, R.layout.interval_item, intervals);
        intervalSpinner.setAdapter(intervalAdapter);
        intervalAdapter.clearItems();
        intervalAdapter.addItems(intervals);
        intervalAdapter.notifyDataSetChanged();

        // For example, a stored 20 selects position 3. A value not among the five selects position
        // 2, the 15-second row, and intervalSeconds keeps the stored value.
        intervalSeconds = preferences.getInterval();

        switch (intervalSeconds)
        {
            case 5: intervalSpinner.setSelection(0); break;
            case 10: intervalSpinner.setSelection(1); break;
            case 15: intervalSpinner.setSelection(2); break;
            case 20: intervalSpinner.setSelection(3); break;
            case 30: intervalSpinner.setSelection(4); break;

            default:
                intervalSpinner.setSelection(2);
            break;
        }

        // Service state
        BlueWayService.serviceDisabled = preferences.getDisableService();
        // Reset before restoring the box. The listener is attached only after setChecked, so
        // setting the starting state triggers nothing.
        serviceToggled = false;
        if (BlueWayService.serviceDisabled == 0)
        {
            checkBoxDisableService.setChecked(false);
            textViewInterval.setTextColor(getResources().getColor(R.color.dark_grey));
            textViewIntervalDetails.setTextColor(getResources().getColor(R.color.dark_grey));
            intervalSpinner.setEnabled(true);
            intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            checkBoxDisableService.setChecked(true);
            textViewInterval.setTextColor(getResources().getColor(R.color.light_grey));
            textViewIntervalDetails.setTextColor(getResources().getColor(R.color.light_grey));
            intervalSpinner.setEnabled(false);
            intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
        }

        // This listener saves no preference. The change stays in BlueWayService.serviceDisabled
        // and serviceToggled until the restart dialog's positive button saves it.
        checkBoxDisableService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                serviceToggled = true;
                if (isChecked)
                {
                    BlueWayService.serviceDisabled = 1;
                    textViewInterval.setTextColor(getResources().getColor(R.color.light_grey));
                    textViewIntervalDetails.setTextColor(getResources().getColor(R.color.light_grey));
                    intervalSpinner.setEnabled(false);
                    intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);

                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    // Disabling removes the notification posted under
                    // BlueWayService.notificationId. The null check covers getSystemService
                    // returning no manager.
                    if (notificationManager != null) notificationManager.cancel(BlueWayService.notificationId);
                }
                else
                {
                    BlueWayService.serviceDisabled = 0;
                    textViewInterval.setTextColor(getResources().getColor(R.color.dark_grey));
                    textViewIntervalDetails.setTextColor(getResources().getColor(R.color.dark_grey));
                    intervalSpinner.setEnabled(true);
                    intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }

                // Refresh widget
                // The widget is told about the change right away, with the ids of every placed 1x1
                // widget, because serviceDisabled has already changed in memory although it is
                // saved only on restart.
                refreshWidgets();

                // Reloading the interval rows and notifying makes getView run again, which
                // recolours each row's text from the new serviceDisabled value.
                intervalAdapter.clearItems();
                intervalAdapter.addItems(intervals);
                intervalAdapter.notifyDataSetChanged();
            }
        });

        // Auto start state
        BlueWayService.autoStartDisabled = preferences.getDisableAutoStart();
        serviceToggled = false;
        if (BlueWayService.autoStartDisabled == 0)
        {
            checkBoxDisableAutoStart.setChecked(false);
        }
        else
        {
            checkBoxDisableAutoStart.setChecked(true);
        }

        // Like the sound, icon and log boxes, this one writes its preference at once, so none of
        // them affects finishOrConfirm or the restart dialog.
        checkBoxDisableAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked) BlueWayService.autoStartDisabled = 1;
                else BlueWayService.autoStartDisabled = 0;

                preferences.setDisableAutoStart(BlueWayService.autoStartDisabled);
            }
        });

        // Sound state
        ActivityRecognizedService.soundEnabled = preferences.getEnableSound();
        if (ActivityRecognizedService.soundEnabled == 0)
        {
            checkBoxEnableSound.setChecked(false);
        }
        else
        {
            checkBoxEnableSound.setChecked(true);
        }

        checkBoxEnableSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked) ActivityRecognizedService.soundEnabled = 1;
                else ActivityRecognizedService.soundEnabled = 0;

                preferences.setEnableSound(ActivityRecognizedService.soundEnabled);
            }
        });

        // Hide state
        ActivityRecognizedService.iconHidden = preferences.getHideIcon();
        if (ActivityRecognizedService.iconHidden == 0)
        {
            checkBoxHideIcon.setChecked(false);
        }
        else
        {
            checkBoxHideIcon.setChecked(true);
        }

        checkBoxHideIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    ActivityRecognizedService.iconHidden = 1;
                    // The preference is written before the notification is cancelled, so the
                    // stored value and the static agree.
                    preferences.setHideIcon(ActivityRecognizedService.iconHidden);

                    // Remove notification immediately
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Uses the same id the service posts under, so it is that notification that
                    // disappears.
                    if (notificationManager != null) notificationManager.cancel(BlueWayService.notificationId);
                }
                else
                {
                    ActivityRecognizedService.iconHidden = 0;
                    preferences.setHideIcon(ActivityRecognizedService.iconHidden);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    // Add icon notification immediately
                    Notification notification = BlueWayService.buildNotification(getApplicationContext());

                    // The rebuilt notification is posted under the same notificationId, so it
                    // replaces any notification with that id rather than adding a second one.
                    if (notificationManager != null) notificationManager.notify(BlueWayService.notificationId, notification);
                }
            }
        });

        // Log state
        ActivityRecognizedService.logHidden = BlueWayBaseActivity.hideLog = preferences.getHideLog();
        if (BlueWayBaseActivity.hideLog == 0)
        {
            checkBoxHideLog.setChecked(false);
        }
        else
        {
            checkBoxHideLog.setChecked(true);
        }

        checkBoxHideLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    ActivityRecognizedService.logHidden = 1;
                    BlueWayBaseActivity.hideLog = 1;
                    // Saves the value just written to both statics.
                    preferences.setHideLog(BlueWayBaseActivity.hideLog);
                }
                else
                {
                    ActivityRecognizedService.logHidden = 0;
                    BlueWayBaseActivity.hideLog = 0;
                    preferences.setHideLog(BlueWayBaseActivity.hideLog);
                }
            }
        });
    }


    /**
     * LanguageAdapter
     * */
    private class LanguageAdapter extends BaseAdapter
    {
        /**
         * Map entries are copied into a list so that a spinner position can index them. Order
         * follows the map's iteration, which for the TreeMap passed in onCreate is by ascending
         * key.
         */
        private ArrayList<Map.Entry<Integer, LanguageItem>> items;
        private int layoutResId;
        private Context context;

        LanguageAdapter(Context context, int layoutResourceId, Map<Integer, LanguageItem> items)
        {
            super();
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.items = new ArrayList<>();
            // addItems appends without removing anything. Callers clear first, as onCreate does,
            // or each entry would appear twice.
            this.items.addAll(items.entrySet());
        }

        void addItems(Map<Integer, LanguageItem> items)
        {
            this.items.addAll(items.entrySet());
        }

        void clearItems()
        {
            this.items.clear();
        }

        /**
         * detachSpinner
         * */
        private void detachSpinner(Spinner spinner)
        {
            try
            {
                // getDeclaredMethod finds onDetachedFromWindow as declared on Spinner itself, and
                // setAccessible is needed because it is not public. Any failure, such as
                // NoSuchMethodException, is caught and only printed.
                Method pmethod = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                pmethod.setAccessible(true);
                pmethod.invoke(spinner);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public Map.Entry<Integer, LanguageItem> getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so rows are told apart by position alone.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            LanguageHolder holder;

            // A new row is inflated only when there is no recycled view. Its child views are
            // stored once in a LanguageHolder tag, so reused rows skip the findViewById calls.
            if (row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
                holder = new LanguageHolder();
                holder.nameText = row.findViewById(R.id.textViewLanguageName);
                holder.codeText = row.findViewById(R.id.textViewLanguageCode);
                holder.positionText = row.findViewById(R.id.textViewLanguagePosition);
                holder.itemLayout = row.findViewById(R.id.linearLayoutLanguage);

                row.setTag(holder);
            }
            else
            {
                holder = (LanguageHolder) row.getTag();
            }

            final Map.Entry<Integer, LanguageItem> languageItem = getItem(position);

            holder.nameText.setText(languageItem.getValue().name);
            holder.codeText.setText(languageItem.getValue().code);
            // Each row shows its own index as text, next to the language name and code.
            holder.positionText.setText(String.valueOf(position));

            // The choice is recorded here, not through a spinner selection listener: the click
            // sets languageCode and the spinner selection to this row.
            holder.itemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    languageCode = languageItem.getValue().code;
                    languageSpinner.setSelection(position);

                    // onClick already runs on the UI thread, where runOnUiThread runs the runnable
                    // at once. A closed dropdown is opened; an open one is passed to
                    // detachSpinner.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!languageSpinner.isDropDownOpen()) languageSpinner.performClick();
                            else detachSpinner(languageSpinner);
                        }
                    });
                }
            });

            return row;
        }

        /**
         * Caches the four child views of one row, stored as the row's tag.
         */
        class LanguageHolder
        {
            TextView nameText;
            TextView codeText;
            TextView positionText;
            LinearLayout itemLayout;
        }
    }

    /**
     * LanguageItem
     * */
    private class LanguageItem
    {
        /**
         * A code such as "en-GB", plus the display name taken from string resources.
         */
        String code;
        String name;

        LanguageItem(String code, String name)
        {
            this.code = code;
            this.name = name;
        }
    }


    /**
     * IntervalAdapter
     * */
    private class IntervalAdapter extends BaseAdapter
    {
        /**
         * Same structure as LanguageAdapter: an ArrayList of map entries in key order, so position
         * 0 is the 5-second row.
         */
        private ArrayList<Map.Entry<Integer, IntervalItem>> items;
        private int layoutResId;
        private Context context;

        IntervalAdapter(Context context, int layoutResourceId, Map<Integer, IntervalItem> items)
        {
            super();
            this.context = context;
            this.layoutResId = layoutResourceId;
            this.items = new ArrayList<>();
            this.items.addAll(items.entrySet());
        }

        void addItems(Map<Integer, IntervalItem> items)
        {
            // Appends without clearing, so the disable-service listener calls clearItems first to
            // avoid duplicate rows.
            this.items.addAll(items.entrySet());
        }

        void clearItems()
        {
            this.items.clear();
        }

        /**
         * detachSpinner
         * */
        private void detachSpinner(Spinner spinner)
        {
            try
            {
                // Same reflective call as in LanguageAdapter. Errors are printed and otherwise
                // ignored.
                Method pmethod = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                pmethod.setAccessible(true);
                pmethod.invoke(spinner);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public Map.Entry<Integer, IntervalItem> getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            // All rows share id 0; position identifies them.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            IntervalHolder holder;

            if (row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
                holder = new IntervalHolder();
                holder.intervalText = row.findViewById(R.id.textViewInterval);
                holder.positionText = row.findViewById(R.id.textViewIntervalPosition);
                holder.itemLayout = row.findViewById(R.id.linearLayoutInterval);

                row.setTag(holder);
            }
            else
            {
                holder = (IntervalHolder) row.getTag();
            }

            final Map.Entry<Integer, IntervalItem> intervalItem = getItem(position);

            holder.intervalText.setText(intervalItem.getValue().label);
            // Row text colour follows BlueWayService.serviceDisabled each time the row is drawn,
            // which is why the disable-service listener reloads this adapter.
            if (BlueWayService.serviceDisabled == 0)
            {
                holder.intervalText.setTextColor(getResources().getColor(R.color.dark_grey));
            }
            else
            {
                holder.intervalText.setTextColor(getResources().getColor(R.color.light_grey));
            }

            // The row's index is shown as text.
            holder.positionText.setText(String.valueOf(position));

            holder.itemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only this click changes the pending interval. For example, clicking position
                    // 4 sets intervalSeconds to 30.
                    intervalSeconds = intervalItem.getValue().seconds;
                    intervalSpinner.setSelection(position);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A closed dropdown is opened; an open one is passed to detachSpinner,
                            // the same as for the language spinner.
                            if (!intervalSpinner.isDropDownOpen()) intervalSpinner.performClick();
                            else detachSpinner(intervalSpinner);
                        }
                    });
                }
            });

            return row;
        }

        /**
         * Caches the three child views of an interval row, stored as the row's tag.
         */
        class IntervalHolder
        {
            TextView intervalText;
            TextView positionText;
            LinearLayout itemLayout;
        }
    }


    /**
     * IntervalItem
     * */
    private class IntervalItem
    {
        /**
         * Seconds as a boxed Integer. finishOrConfirm compares it with BlueWayService.interval
         * using equals, so values such as 15 and 15 compare equal rather than by reference.
         */
        Integer seconds;
        String label;

        IntervalItem (Integer seconds, String label)
        {
            this.seconds = seconds;
            this.label = label;
        }
    }


    /**
     * finishOrConfirm
     * */
    private void finishOrConfirm()
    {
        // The activity closes silently only when the language, the interval and the service toggle
        // all match what is running, and any difference asks for a restart. The interval is judged
        // against BlueWayService.interval, not the stored preference. serviceToggled only records
        // that the disable-service box was toggled, so turning it on and back off still prompts.
        if (currentLanguage.equals(languageCode) &&
            BlueWayService.interval.equals(intervalSeconds) && !serviceToggled) finish();
        else showRestartDialog();
    }


    /**
     * showRestartDialog
     * */
    private void showRestartDialog()
    {
        try
        {
            // A TextView is used as the custom title so its size, colour, padding and gravity can
            // be set. The dialog has no separate message.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final TextView message = new TextView(this);
            message.setText(R.string.restart_app_message);
            message.setTextSize(14);
            message.setTextColor(getResources().getColor(R.color.white));
            message.setPadding(70, 70, 70, 0);
            message.setGravity(Gravity.FILL);

            builder.setCustomTitle(message);

            builder.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The only place where language, interval and the disable-service flag are
                    // written to preferences.
                    preferences.setLanguage(languageCode);
                    preferences.setInterval(intervalSeconds);
                    preferences.setDisableService(BlueWayService.serviceDisabled);
                    dialog.dismiss();
                    // This screen finishes first, then the broadcast with
                    // MainActivity.restartAction is sent for whatever receiver handles the
                    // restart.
                    finish();

                    Intent intentRestart = new Intent(MainActivity.restartAction);
                    sendBroadcast(intentRestart);
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel writes none of the three pending values. It calls the inherited
                    // updateStatus, then closes the dialog and this screen.
                    updateStatus();
                    dialog.dismiss();
                    finish();
                }
            });

            AlertDialog alert = builder.create();

            // getWindow can return null, so the dark blue background is applied only when a window
            // exists.
            if (alert.getWindow() != null)
            {
                alert.getWindow().setBackgroundDrawableResource(R.color.dark_blue);
            }

            alert.show();

            // AlertDialog buttons exist only after show(), so they are coloured here, and each
            // null check covers a missing button.
            Button buttonCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (buttonCancel != null)
            {
                buttonCancel.setTextColor(getResources().getColor(R.color.white));
            }

            Button buttonOk = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            if (buttonOk != null)
            {
                buttonOk.setTextColor(getResources().getColor(R.color.white));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Besides the stack trace, the error message is written through the inherited logger
            // under the tag "SettingsActivity.showAlertDialogRestartApplication".
            logger.write("SettingsActivity.showAlertDialogRestartApplication", e.getMessage());
        }
    }


    /*
     * onKeyDown
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so the default back behaviour never runs and the screen
        // closes only through finishOrConfirm.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                finishOrConfirm();
                return true;

            case KeyEvent.KEYCODE_MENU:
                // The menu key is consumed and does nothing.
                return true;
        }

        // Every other key goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
