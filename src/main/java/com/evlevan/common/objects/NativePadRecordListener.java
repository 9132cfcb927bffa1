package com.evlevan.common.objects;

import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;

/**
 * Listens to the state of a player while a pad records into it and forwards it to the PackController
 */
public final class NativePadRecordListener {

	private final int playerIdx;
	private boolean listening = false;

	public NativePadRecordListener(int playerIdx) {
		this.playerIdx = playerIdx;
	}

	public int getPlayerIdx() {
		return playerIdx;
	}

	public boolean isListening() {
		return listening;
	}

	/**
	 * Repeated calls register only once, so the engine never holds this listener twice for the
	 * same player.
	 */
	public void startListening() {
		if (!listening) {
			// the state reported at registration is the one before the recording: not forwarded
			RLEngine.instance.players.registerListener(playerIdx, RLPlayer.ListenableParam.STATE, "onStateChanged", this);
			listening = true;
		}
	}

	/**
	 * Does nothing unless startListening registered first, so repeated or early calls are
	 * harmless.
	 */
	public void stopListening() {
		if (listening) {
			RLEngine.instance.players.unRegisterListener(playerIdx, RLPlayer.ListenableParam.STATE, this);
			listening = false;
		}
	}

	/**
	 * The engine calls this by name through the registration. The flag drops a state that arrives
	 * after stopListening.
	 */
	@SuppressWarnings("unused")
	private void onStateChanged(int state) {
		if (listening) {
			PackController.instance.onRecordPadState(state, playerIdx);
		}
	}
}
