/*
 * Holds the support contact address lists as public static arrays, one for general contact and two
 * for partner assistance.
 */
package com.renrilin.advantage.packages;

public class SupportEmails {
 public static final String[] contactEmails = new String[]{"contact@vendor.example"};
 public static final String[] partnerAssistEmails = new String[]{"assist@partner.example"};
 public static final String[] partnerAssistEmailsAlt = new String[]{"assist@partner.example"};

}
