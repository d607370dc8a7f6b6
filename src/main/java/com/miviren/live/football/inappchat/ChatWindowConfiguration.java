package com.miviren.live.football.inappchat;

import java.util.HashMap;

/**
 * What the chat window opens: the licence and group of the chat, the visitor's name and e-mail
 * (either may be null) and extra visitor parameters sent along with the chat.
 */
public class ChatWindowConfiguration {
    final String licenceNumber;
    final String groupId;
    final String visitorName;
    final String visitorEmail;
    final HashMap<String, String> customVariables;

    public ChatWindowConfiguration(String licenceNumber, String groupId, String visitorName,
                                   String visitorEmail, HashMap<String, String> customVariables) {
        this.licenceNumber = licenceNumber;
        this.groupId = groupId;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customVariables = customVariables;
    }
}
