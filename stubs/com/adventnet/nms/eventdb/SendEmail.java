// Stand-in for the server's mail sender: no mail server here; it prints the subject and the message.
package com.adventnet.nms.eventdb;

import java.util.Properties;

public class SendEmail {
    public void sendMail(String message, String to, String from, Properties mailProps, String subject, String[] attachments, String cc, String contentType) {
        System.out.println("Mail alert: " + subject + System.lineSeparator() + message);
    }
}
