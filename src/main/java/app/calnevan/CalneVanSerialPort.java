/*
 * Serial link to a CalneVan device at 115200 baud with one stop bit, no parity and RTS/CTS flow
 * control. Incoming data goes to a FeatureHandlerFactory built around this port.
 */
package app.calnevan;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class CalneVanSerialPort extends SerialConnection implements NodeLike
{
   /**
    * The value 254 is 0xfe, the same byte the escaped readers and writer use as the frame
    * delimiter.
    */
   private static Byte startMarker = (byte)254;

   /**
    * Created once in the constructor and returned by every getResponseHandler call.
    */
   private final FeatureHandlerFactory decoder;

   public CalneVanSerialPort()
   {
      super(512, SerialSettings.createWithParity(BaudRate.BAUD_115200, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS), ConfigKey.PORT, ConfigKey.BAUDRATE);
      this.decoder = new FeatureHandlerFactory(this);
   }

   @Override
   public FeatureHandlerFactory getResponseHandler()
   { return decoder; }

   @Override
   protected final Byte getPrefixByte()
   { return startMarker; }

   @Override
   public DeviceType getType()
   { return DeviceType.CALNEVAN; }
}
