/*
 * Stand-in for PurchaseUpdatesResponse of the Amazon In-App Purchasing SDK (the answer to a
 * purchase updates request). Only its type is used: the app's observer ignores it, and nothing
 * here requests purchase updates.
 */
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
}
