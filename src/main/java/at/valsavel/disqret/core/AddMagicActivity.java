package at.valsavel.disqret.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a point and a radius on the map. "Next" passes latitude, longitude and radius
 * to AddMomentActivity. Only one marker and one circle are kept on the map at a time.
 */
public class AddMagicActivity extends BaseActivity implements
    GoogleMap.OnMapClickListener, ActionBar.OnNavigationListener,
    View.OnClickListener
{
    /**
     * Request code for the location settings request
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Map
     */
    private GoogleMap map;

    /**
     * Context
     */
    private Context context;

    /**
     * Marker
     */
    private Marker marker;

    /**
     * Circle
     */
    private Circle circle;

    /**
     * Radius
     */
    private int radius;

    /**
     * Location Manager (for current location)
     */
    private LocationManager locationManager;

    /**
     * image button (for location)
     */
    private ImageButton iBtn;

    /**
     * Colors for the circle, etc ...
     */
    int strokeColor = 0xffff0000;
    /**
     * ARGB colours: an opaque red outline and a fill with alpha 0x44 (68/255, about 27% opacity),
     * so the map stays visible under the circle.
     */
    int shadeColor = 0x44ff0000;

    /**
     * Initialize values and necessary classes
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_magic);

        // List items for the list
        context = getSupportActionBar().getThemedContext();
        // Spinner labels come from magic_radius, while onNavigationItemSelected reads
        // magic_radius_values by the same position. Both arrays must have the same length and
        // order.
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(context, R.array.magic_radius, R.layout.sherlock_spinner_item);
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        // Set navigation to list and set the list
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(list, this);

        // Set title
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(getString(R.string.ab_title_add_magic));

        // Set the default value as the minimum range
        radius = Integer.parseInt(getResources().getStringArray(R.array.magic_radius_values)[0]);

        // Initialize map and location manager
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        iBtn = (ImageButton) findViewById(R.id.btn_map);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Set listener
        iBtn.setOnClickListener(this);
        map.setOnMapClickListener(this);

        // Select the best location provider and navigate to the location
        Criteria criteria = new Criteria();
        // Empty criteria with enabledOnly=true picks any enabled provider. The result is null when
        // every provider is switched off.
        String provider = locationManager.getBestProvider(criteria, true);

        // If there is no provider, no location will be selected
        if (provider != null) {
            // There is a provider for current location
            try {
                // On startup a failed location lookup is ignored, so the map just opens with no
                // marker. The button path shows a toast instead.
                setLocation(provider);
            } catch (RuntimeException e) {
                // Location is not available, stay silent
            }
        }
    }

    /**
     * Navigate to the result of the settings
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored. Providers are queried again because the
        // user may come back without enabling any.
        if (requestCode == REQUEST_LOCATION) {
            // Select the best location provider and navigate to the location
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, true);

            // If there is no provider, no location will be selected
            if (provider != null) {
                setLocation(provider);
            } else {
                // There is no service
                Toast.makeText(this, getString(R.string.toast_error_no_service), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Create options menu (search, next)
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items carry no ids; onOptionsItemSelected tells them apart by title, so the two titles
        // must stay different.
        menu.add(getString(R.string.menu_search)).setIcon(R.drawable.ic_action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(getString(R.string.menu_next)).setIcon(R.drawable.ic_action_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Add listener to the menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // On click on next, open addmoment activity
        if (getString(R.string.menu_next).equals(item.getTitle())) {
            // Next needs a marker. It is only placed by setLocation, searchForAddress and
            // searchForLatLng.
            if (marker != null) {
                // There is a marker
                Intent intent = new Intent(this, AddMomentActivity.class);
                // These extra keys and types (double, double, int) must match what
                // AddMomentActivity reads.
                intent.putExtra("latitude", marker.getPosition().latitude);
                intent.putExtra("longitude", marker.getPosition().longitude);
                intent.putExtra("radius", radius);
                startActivity(intent);
                // Finishing here means leaving the moment screen does not return to this map.
                finish();
            } else {
                // no marker -> show toast and do nothing
                Toast.makeText(this, getString(R.string.toast_set_marker), Toast.LENGTH_LONG).show();
                result = false;
            }
        }
        // On click on search, open dialogue
        else if (getString(R.string.menu_search).equals(item.getTitle())) {
            // open search dialog for address
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            // Create search dialogue
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_search_location))
                .setMessage(getString(R.string.dialog_text_search_location__))
                .setView(input)
                .setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {

                    /**
                     * Search for the address
                     */
                    public void onClick(DialogInterface dialog, int whichButton) {
                        searchForAddress(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    /**
                     * No search
                     */
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing. just cancel.
                    }
                })
                .show();
            result = false;
        } else {
            // do nothing
            result = false;
        }

        return result;
    }

    /**
     * Navigate to selection of the list
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // get value
        String[] values = getResources().getStringArray(R.array.magic_radius_values);
        // Parses the value at the same position as the selected label. This throws
        // NumberFormatException if an entry is not an integer.
        radius = Integer.parseInt(values[itemPosition]);

        // set radius to circle
        if (circle != null) {
            // Resizes the existing circle in place. Circles created later pick up the new value
            // from the radius field.
            circle.setRadius(radius);
        }

        return true;
    }

    /**
     * Click on the map search for the address
     */
    public void onMapClick(LatLng point) {
        searchForLatLng(point);
    }

    /**
     * Set Location to the map
     */
    private void setLocation(String provider) {
        // ask for current location
        Location location = locationManager.getLastKnownLocation(provider);

        // Check if network provider
        if (location == null) {
            // Uses only cached fixes, so the position may be stale. If the chosen provider has
            // none, network, GPS and passive are tried in that order.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Check if GPS provider
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Check if Passive provider
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        // select location
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            LatLng imhere = new LatLng(latitude, longitude);

            // move to location and zoom
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(imhere, 13));

            // remove marker and add new one
            if (marker != null) {
                // The old marker and circle are removed first, so a new location replaces the
                // previous one instead of adding to it.
                marker.remove();
            }
            if (circle != null) {
                circle.remove();
            }

            // add marker and circle
            marker = map.addMarker(
                new MarkerOptions()
                    .title(getString(R.string.marker_magic_moment))
                    .snippet(getString(R.string.marker_your_moment))
                    .position(imhere)
                    .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_marker))
            );
            // Circle radius is in metres, taken straight from the selected magic_radius_values
            // entry.
            circle = map.addCircle(new CircleOptions().center(imhere).radius(radius).fillColor(shadeColor).strokeColor(strokeColor).strokeWidth(4));

        } else {
            // There is no service
            Toast.makeText(this, getString(R.string.toast_error_no_service), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Search for address
     */
    private void searchForAddress(String address) {
        // These defaults are overwritten before use; they are never shown on the map.
        double lat = 0.0;
        double lon = 0.0;

        // Create geocoder
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // return list
            List<Address> addresses = geocoder.getFromLocationName(address, 5);

            // Up to 5 matches are requested but only the first is used. No match (an empty list
            // or null) leaves the current marker untouched and shows no message.
            if (addresses != null && addresses.size() > 0){
                // Search for latitude and longitude
                lat = addresses.get(0).getLatitude();
                lon = addresses.get(0).getLongitude();
                LatLng user = new LatLng(lat, lon);

                // Delete marker and circle
                if (marker != null) {
                    marker.remove();
                }
                if (circle != null) {
                    circle.remove();
                }

                // Add marker and circle
                marker = map.addMarker(
                    new MarkerOptions().position(user)
                        .title(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                );
                circle = map.addCircle(new CircleOptions().center(user).radius(radius).fillColor(shadeColor).strokeColor(strokeColor).strokeWidth(4));
                // Jumps to zoom 5 first and then animates to zoom 10 over 2000 ms, which gives a
                // zoom-in effect onto the found address.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(user, 5));
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
            }
        } catch (IOException e) {
            // The geocoder throws IOException when its backend or the network is unavailable; the
            // marker is left as it was.
            Toast.makeText(this, getString(R.string.toast_error_no_service), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Search for latitude and longitude
     */
    private void searchForLatLng(LatLng latlng) {
        // Add geocoder
        Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

        // remove marker and circle
        if (marker != null) {
            // Marker and circle come off before the lookup, so an empty result leaves the map with
            // neither drawn, and Next asks for a marker again.
            marker.remove();
            marker = null;
        }
        if (circle != null) {
            circle.remove();
        }

        try {
            // get best results for the latitude and longitude
            List<Address> addresses = geoCoder.getFromLocation(
                latlng.latitude,
                latlng.longitude,
                1
            );

            if (addresses != null && addresses.size() > 0){
                // Get specific values
                double lat = addresses.get(0).getLatitude();
                // The marker goes to the geocoded address position, which may differ from the
                // tapped point.
                double lon = addresses.get(0).getLongitude();
                LatLng user = new LatLng(lat, lon);

                // add marker and circle in the map
                marker = map.addMarker(
                    new MarkerOptions().position(user)
                        .title(addresses.get(0).getLocality())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                );
                circle = map.addCircle(new CircleOptions().center(user).radius(radius).fillColor(shadeColor).strokeColor(strokeColor).strokeWidth(4));

            }
        } catch (IOException e) {
            // Use default marker and location of that marker
            marker = map.addMarker(
                new MarkerOptions()
                    .title(getString(R.string.marker_magic_moment))
                    .snippet(getString(R.string.marker_your_moment))
                    .position(latlng)
                    .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_marker))
            );
            // Without geocoding the marker falls back to the exact tapped point with the default
            // title.
            circle = map.addCircle(new CircleOptions().center(latlng).radius(radius).fillColor(shadeColor).strokeColor(strokeColor).strokeWidth(4));
            e.printStackTrace();
        }
    }

    /**
     * Click on the navigation button
     * @param v View (the view which was clicked on)
     */
    @Override
    public void onClick(View v) {
        // Only the location button is handled.
        if (v.getId() == R.id.btn_map) {
            // Select the best location provider and navigate to the location
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, true);

            // Check if there is a provider
            if (provider != null) {
                // There is a provider
                try {
                    setLocation(provider);
                } catch (RuntimeException e) {
                    // Location is not available
                    Toast.makeText(context, getString(R.string.toast_error_no_service), Toast.LENGTH_LONG).show();
                }
            } else {
                // Open settings to activate location
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The answer arrives in onActivityResult under REQUEST_LOCATION, which re-checks
                // the providers.
                startActivityForResult(settingsIntent, REQUEST_LOCATION);
            }
        }

    }
}
