/*
 * Declares the single callback that receives a list row to invite.
 */
package com.zallavio.wordsinapic.norway.activities;

public interface IFacebookInviteActivity {
	void InviteUser(int row);
}
