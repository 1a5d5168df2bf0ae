package nl.gallafen.train.android.application;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.TextView;

import app.controller.ProjectController;
import app.discovery.PeerInfo;
import app.util.DateFormatter;
import app.util.Platform;
import app.util.PlatformInfo;

import java.util.Calendar;
import java.util.Date;

import nl.gallafen.android.application41.R;

//******************************************************************************
/// Activity to show the information obtained from the server.
//******************************************************************************
public final class ServerInfoActivity extends TrainServiceActivity
{

//******************************************************************************
// Static Data
//******************************************************************************

   private final static DateFormatter formatter
      = DateFormatter.create();

//******************************************************************************
// Public Methods
//******************************************************************************
//------------------------------------------------------------------------------
//  showServerInfo()
//------------------------------------------------------------------------------

   public void showServerInfo(PeerInfo event)
   {
      TextView name   = (TextView)findViewById(R.id.name);
      TextView version = (TextView)findViewById(R.id.version);
      TextView build  = (TextView)findViewById(R.id.build);

      // getTime is used as milliseconds since the epoch, which is what the Date constructor takes.
      Date dt = new Date(event.getTime());
      StringBuilder versionInfo = new StringBuilder();
      // Version line: the address, one space, then the version that appendTo adds to the same
      // builder.
      versionInfo.append(event.getAddress());
      versionInfo.append(' ');
      event.getVersion().appendTo(versionInfo);

      name.setText(event.getName());
      version.setText(versionInfo.toString());
      build.setText(formatter.format(dt));

      Platform settings = event.getSettings();
      TextView os = (TextView)findViewById(R.id.os);
      os.setText(settings.getDescription());

      PlatformInfo status = event.getStatus();
      TextView pl = (TextView)findViewById(R.id.pl);
      pl.setText(status.toString());

      Calendar now = Calendar.getInstance();
      TextView copyright = (TextView)findViewById(R.id.copyright);
      copyright.setText(getString(R.string.copyright, now.get(Calendar.YEAR)));

   }

   @Override
   public void onServiceReady(ProjectController controller)
   {
      // Null until the server has provided its information, in which case nothing is shown.
      PeerInfo event = controller.getTrack().getEvents();

      if (event != null)
      {
         Log.i("ServerInfoActivity", "setServerInfo");
         showServerInfo(event);
      }
   }

//------------------------------------------------------------------------------
/// onCreate() - Create activity state.
//------------------------------------------------------------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_server_info);
       setHomeUpEnabled(true);
   }


//------------------------------------------------------------------------------
//  onCreateOptionsMenu()
//------------------------------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      // Uses the info menu rather than the main one; selections still go through the inherited
      // onOptionsItemSelected.
      inflater.inflate(R.menu.info, menu);
      return true;
   }

//******************************************************************************
}

//******************************************************************************
// ServerInfoActivity
//******************************************************************************
