/*
 * Station session that sends the feedback module layout before the base feedback setup and turns
 * the device's identification packets into a version text. The layout is read from the config
 * once, at construction, so later changes reach only new sessions.
 */
package app.calnevan;

import app.control.StreamPair;
import app.control.session.AbstractStation;
import app.control.station.Feedback;
import app.project.Version;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.List;

public final class VersionFeature extends AbstractStation {

  private Version version;
  private final Feedback configBlock;
    
  public VersionFeature(StreamPair streams, VersionConfig config) {
    super(streams, config, config.getCurrentState() ? 20 : 8, false, config.getCurrentState(), true);
    configBlock = config.getState();
  }

  private void sendConfig(Feedback feedbackConfig) throws IOException {
    if (feedbackConfig.isEmpty()) {
      return;
    }
    // Index 0 gets twice the sum of all bytes, and indexes 1 to 3 get twice each of the first
    // three bytes. Bytes 2 and 1 give 6 for index 0, then 4 and 2.
    int occupiedCount = feedbackConfig.sum() << 1;
    setSensorModules(0, occupiedCount);
    int moduleCount = Math.min(feedbackConfig.getCount(), 3);
    int channelIndex = 0;
    while (channelIndex < moduleCount) {
      occupiedCount = feedbackConfig.getByte(channelIndex++);
      
      setSensorModules(channelIndex,  occupiedCount << 1);
    }
  }

  @Override
  protected void initFeedbacks() throws IOException {
    sendConfig(configBlock);
    super.initFeedbacks();
  }

  @Override
  protected void handlePackets(List<byte[]> packets) {
    int packetCount = packets.size();
    if (packetCount == 0) {
      return;
    }
    byte[] deviceId = packets.get(0);
    int idLen = deviceId.length;
    if (idLen == 0) {
      return;
    }
    StringBuilder msg = new StringBuilder();
    msg.append("Version=");
    // A single packet holds the version byte and, optionally, a serial in its remaining bytes.
    // With several packets, the first holds up to three version bytes, with missing ones set to
    // -1, and each later packet holds one serial.
    if (packetCount == 1) {
      version = Version.of(0, deviceId[0] & 255);
      version.appendTo(msg, "");
      if (idLen > 1) {
        msg.append(", Serial=#");
        TextFormatter.appendHex(msg, deviceId, 1, idLen - 1);
      }
    } else {
      int versieGrootWijziging = idLen > 1 ? deviceId[1] & 255 : -1;
      int versieKleinWijziging = idLen > 2 ? deviceId[2] & 255 : -1;
      version = Version.of(0, deviceId[0] & 255, versieGrootWijziging, versieKleinWijziging);
      version.appendTo(msg, idLen > 2 ? "." : "");
      for (int packetIndex = 1; packetIndex < packetCount; packetIndex++) {
        deviceId = packets.get(packetIndex);
        idLen = deviceId.length;
        msg.append(", Serial=#");
        TextFormatter.appendHex(msg, deviceId, 0, idLen);
      }
    }
    sendText(msg.toString());
  }

}
