package com.wellbia.xigncode;

/**
 * Stand-in for the anti-cheat SDK's callback type: what the client reports back to the game.
 */
public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int errorcode, String info);

        int SendPacket(byte[] packet);

        void OnLog(String reportMessage);
    }
}
