/*
 * Stand-in for ItemDataResponse of the Amazon In-App Purchasing SDK (the answer to an item data
 * request). Only its type is used: the app passes it on, and nothing here requests item data.
 */
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
