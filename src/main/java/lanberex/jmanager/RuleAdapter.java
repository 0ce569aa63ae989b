package lanberex.jmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List adapter over the static rule list in RuleManager. Constructing it reloads that list from
 * preferences.
 */
public final class RuleAdapter extends BaseAdapter {
	Context context;
	
	public RuleAdapter(Context applicationContext) {
		context = applicationContext;
		
		/* Read the saved rules in the preferences. */
		SharedPreferences prefs = context.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
		int savedRules = 0;
		
		try {
			// A missing or unreadable count gives 0, which leaves an empty list.
			savedRules = prefs.getInt(context.getString(R.string.num_of_rules_key), 0);
		}
		catch(Exception e) {}
		
		/* Load all the saved rules. */
		RuleManager.clearCache();
		
		// Rules are stored under indices 1 to savedRules, but RuleManager holds them from 0. Null
		// loads are skipped, so the indices can shift.
		for (int i=1; i<=savedRules; ++i) {
			ContactRule rule = RuleManager.loadRule(context, i);
			
			if (rule != null) {
				RuleManager.addRule(rule);
			}
		}
		
		/* Now check if the number of rules is 1, and if the particular rule has contact number as -1,
		 * then customize the name as "Any number".
		 */
		if (RuleManager.getRuleCount() == 1 && RuleManager.getRule(0).getContactNumberDisplay().equals("-1")) {
			RuleManager.getRule(0).setContactName("Any number");
		}
		
		/* Mark the 'RuleManager' list as available to use. */
		RuleManager.markInitialized();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return RuleManager.getRuleCount();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return RuleManager.getRule(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row has id 0, so ids cannot tell rows apart.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup group) {
		// Content is bound only when a row is created, so a recycled convertView is kept only for
		// the rule it was built for.
		if (convertView == null || convertView.getTag() != RuleManager.getRule(position)) {
			/* Create a new row view. */
			convertView = new LinearLayout(context);
			convertView.setTag(RuleManager.getRule(position));
			
			((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
			convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			
			/* Name comes on the left, menu icon on the right. */
	        final TextView nameView = new TextView(context);
	        // A display number of "-1" marks an any-number rule. It shows only the name, with no
	        // number line.
	        if (RuleManager.getRule(position).getContactNumberDisplay().equals("-1"))
	        	nameView.setText(RuleManager.getRule(position).getContactName());
	        else {
	        	String contactNumberDisplayString = RuleManager.getRule(position).getContactNumberDisplay();
	        	if (contactNumberDisplayString.length() > 32)
	        		contactNumberDisplayString = contactNumberDisplayString.substring(0, 31) + "...";
	        	String fullContactDetails = RuleManager.getRule(position).getContactName() + "\n" + "(" + contactNumberDisplayString + ")";
	 			Spannable defaultSpan = new SpannableString(fullContactDetails);
	 			// The span starts just after the name and its newline, so the number line is drawn
	 			// at 75% size.
	 			defaultSpan.setSpan(new RelativeSizeSpan(0.75f), 
	 					RuleManager.getRule(position).getContactName().length() + 1, defaultSpan.length(), 
	                    0);
	            nameView.setText(defaultSpan);
	        }
	        
	        nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        nameView.setTransformationMethod(null);
	        nameView.setIncludeFontPadding(false);
	        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * AppState.mediumScale);
	        nameView.setTextColor(context.getResources().getColor(R.color.offwhite));
	        
	        nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			});
	        
	        nameView.setOnLongClickListener(new View.OnLongClickListener() {
	        	@Override
	        	public boolean onLongClick(View v) {
	        		/* Highlight the name when it is long-pressed. */
	        		nameView.setTextColor(context.getResources().getColor(R.color.deepyellow));
	        		// Returning false lets the list's own long-click handling run as well.
	        		return false;
	        	}
	        });
			
			/* Layout parameters for the name text view. */
	        LinearLayout.LayoutParams nameViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
	        		LayoutParams.WRAP_CONTENT);
	        nameViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	        nameViewParams.weight = 1.0f;
	        nameView.setLayoutParams(nameViewParams);
	        ((LinearLayout)convertView).addView(nameView);
	        
	        TextView menuView = new TextView(context);
	        menuView.setText("\u2261");
	        menuView.setGravity(Gravity.CENTER_VERTICAL |Gravity.RIGHT);
	        menuView.setTransformationMethod(null);
	        menuView.setIncludeFontPadding(false);
	        menuView.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuView.getTextSize() * AppState.xLargeScale);
	        menuView.setTextColor(context.getResources().getColor(R.color.offwhite));
	        
	        menuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ListView)group).performItemClick(v, position, 0);
				}
			});
			
			/* Layout parameters for the menu view. */
	        LinearLayout.LayoutParams menuViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        menuViewParams.gravity = Gravity.CENTER_VERTICAL |Gravity.RIGHT;
	        menuView.setLayoutParams(menuViewParams);
	        ((LinearLayout)convertView).addView(menuView);
	        
	        /* Adjust the layout parameters of this view. */
	        convertView.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, (int) (AppState.unitCellSize * 1.5)));
		}
		
		return convertView;
	}

}
