/*
 * Holds one contact rule: a contact name, its comma-separated number text, the rule type with its
 * mute and minute counts, an SMS text and a call-after-SMS flag. The numbers are also parsed once,
 * at construction, into a list of longs.
 */
package lanberex.jmanager;

public final class ContactRule {
	private String contactName;
	private String contactNumberDisplay;
	private int ruleType;
	private int ruleMuteCount;
	private int ruleMinuteCount;
	private String ruleSMSText;
	private boolean ruleCallAfterSMS;
	private long[] contactNumberList;
	
	/* Constructor of this class. */
	public ContactRule(String name, String displayNumberString, int ruleTypeValue, int muteCountValue, int minuteCountValue, 
			String smsText, boolean callAfterSMS) {
		this.contactName = name;
		this.contactNumberDisplay = displayNumberString;
		this.ruleType = ruleTypeValue;
		this.ruleMuteCount = muteCountValue;
		this.ruleMinuteCount = minuteCountValue;
		this.ruleSMSText = smsText;
		this.ruleCallAfterSMS = callAfterSMS;
		
		String[] contactNumbers = contactNumberDisplay.split(", ");
		contactNumberList = new long[contactNumbers.length];
		for(int i=0; i<contactNumbers.length; ++i) {
			// Each part between ", " separators loses every non-digit before parsing, so "+1 (555)
			// 010-2000" gives 15550102000 and the "-1" display gives 1. A part with no digits, or
			// one too long for a long, makes parseLong throw NumberFormatException.
			contactNumberList[i] = Long.parseLong(contactNumbers[i].replaceAll("\\D+", ""));
		}
	}
	
	public String getContactName() {
		return contactName;
	}

	public void setContactName(String name) {
		contactName = name;
	}
	
	public String getContactNumberDisplay() {
		return contactNumberDisplay;
	}
	
	public int getRuleType() {
		return ruleType;
	}
	
	public int getRuleMuteCount() {
		return ruleMuteCount;
	}
	
	public int getRuleMinuteCount() {
		return ruleMinuteCount;
	}
	
	public String getRuleSMSText() {
		return ruleSMSText;
	}
	
	public boolean getRuleCallAfterSMS() {
		return ruleCallAfterSMS;
	}
	
	public long[] getContactNumberList() {
		return contactNumberList;
	}
}
