package com.quasavo.excelsms;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One message block of an imported spreadsheet: column headers, Define and PreMessage label/value
 * lists, subject, SMS and e-mail text with {tag} placeholders, and one RawContactObject per
 * recipient row.
 */
public class RawGroupSMSObject implements Serializable {
    public ArrayList<String> columnHeaders = new ArrayList<String>();
    public ArrayList<LabelValueObject> rawDefines = new ArrayList<LabelValueObject>();
    public ArrayList<LabelValueObject> rawPreMessages = new ArrayList<LabelValueObject>();
    public String rawSubject = "";
    public String rawMessage = "";
    public String rawEmailMessage = "";
    public ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();

    // 1-based indexes of the pre-messages that have text, and the rotation position; rebuilt by
    // loadPreMessages.
    private transient ArrayList<Integer> preMessageIndexes;
    private transient int preMessageNext;

    public int numberOfRecipients() {
        return (rawContacts == null) ? 0 : rawContacts.size();
    }

    /**
     * Collects the pre-messages that have text and restarts the rotation at the first one.
     */
    public void loadPreMessages() {
        preMessageIndexes = new ArrayList<Integer>();
        preMessageNext = 0;
        for (int i = 1; rawPreMessages != null && i <= rawPreMessages.size(); i++) {
            if (getPreMessageWithIndex(i).trim().length() > 0)
                preMessageIndexes.add(i);
        }
    }

    public boolean preMessageEnabled() {
        if (preMessageIndexes == null)
            loadPreMessages();
        return preMessageIndexes.size() > 0;
    }

    /**
     * The 1-based index (in rawPreMessages) of the pre-message for the next recipient. The
     * pre-messages with text take turns, e.g. with 3 of them the recipients get 1, 2, 3, 1, 2 ...
     * 0 means there is none.
     */
    public int preMessageTriggeredIndex() {
        if (!preMessageEnabled())
            return 0;
        int index = preMessageIndexes.get(preMessageNext % preMessageIndexes.size());
        preMessageNext++;
        return index;
    }

    /**
     * The text of the 1-based pre-message index, or "" when there is no such pre-message.
     */
    public String getPreMessageWithIndex(int index) {
        if (rawPreMessages == null || index < 1 || index > rawPreMessages.size())
            return "";
        LabelValueObject lvo = rawPreMessages.get(index - 1);
        return (lvo == null || lvo.value == null) ? "" : lvo.value;
    }
}
