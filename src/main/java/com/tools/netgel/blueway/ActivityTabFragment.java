/*
 * Builds one tab for the activity named in the "activityRecognized" argument. It finds that
 * activity's entry in the hosting MainActivity's activityMap, shows the entry's rule as a checked
 * radio button and saves any new choice through the host's dataManager. Unless the log is hidden,
 * it then lists the stored log lines that mention the activity, newest first. The host must be a
 * MainActivity whose activityMap and dataManager are ready before this view is created.
 */
package com.tools.netgel.blueway;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tools.netgel.blueway.utils.RecognizedActivity;

import java.util.Map;

/**
 * One tab of the main screen: what Bluetooth does when its activity is recognised, and that
 * activity's lines of the activity log.
 */
public class ActivityTabFragment extends Fragment {

    /**
     * The array is indexed by the rule values LEAVE 0, SWITCH_ON 1 and SWITCH_OFF 2, so a stored
     * rule outside 0 to 2 throws when the tab opens.
     */
    private static final int[] RULE_BUTTONS = {R.id.radioLeave, R.id.radioOn, R.id.radioOff};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        final String name = getArguments().getString("activityRecognized");
        View view = inflater.inflate(R.layout.fragment_activity_tab, container, false);
        RadioGroup ruleGroup = view.findViewById(R.id.ruleRadioGroup);
        for (final Map.Entry<Integer, RecognizedActivity> entry : mainActivity.activityMap.entrySet()) {
            if (!entry.getValue().name.equals(name))
                continue;
            // The button is checked before the listener is set, so showing the stored rule does
            // not write it back.
            ruleGroup.check(RULE_BUTTONS[entry.getValue().bluetooth]);
            ruleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    for (int rule = 0; rule < RULE_BUTTONS.length; rule++)
                        if (RULE_BUTTONS[rule] == checkedId)
                            entry.getValue().bluetooth = rule;
                    // The entry's object is changed in place, so the host's map matches the store.
                    // Only the bluetooth value is saved, under the entry's type key.
                    mainActivity.dataManager.setActivityRecognized(entry.getKey(), entry.getValue());
                }
            });
        }
        TextView logTextView = view.findViewById(R.id.logTextView);
        if (BlueWayBaseActivity.hideLog == 1) {
            logTextView.setVisibility(View.GONE);
        } else {
            StringBuilder lines = new StringBuilder();
            // Matching the name with a space on each side picks the name field of a line such as
            // "... Walking 80%". Inserting each match at 0 turns the store's newest-last order
            // into newest-first.
            for (String line : mainActivity.dataManager.getActivityLog())
                if (line.contains(" " + name + " "))
                    lines.insert(0, line + "\n");
            // trim drops the newline left after the last line.
            logTextView.setText(lines.toString().trim());
        }
        return view;
    }
}
