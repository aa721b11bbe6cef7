/*
 * Plan data object whose public fields are written directly. The constructor is private, so create
 * is how a plan is built. create stamps the metadata and gives the four array fields empty arrays.
 * It then hands the plan and the Context to AldaviaInitializer, which fills the pharmacy, luggage
 * and supplies lists. The nested classes are plain field holders.
 */
package ch.admin.babs.alertswiss.model;

import app.aldavia.form.AldaviaInitializer;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Emergency plan model object.
 */
public class Aldavia {
    /**
     * Written into metadata.format_version of each plan made by create, widened to long.
     */
    private static final int FILE_FORMAT = 1;

    public Metadata metadata;
    public Contact[] contacts;
    public String needs_help;
    public String way_home;
    public Note[] way_home_persons;
    public String meeting_point_notes;
    public String emergency_accommodations_notes;
    public Location meeting_point_at_home;
    public Location meeting_point_near_emergency_accommodation;
    public Location[] emergency_accommodations;
    public Location[] other_meeting_points;
    public ArrayList<Supply> supplies;
    public ArrayList<Supply> luggage;
    public ArrayList<Supply> pharmacy;

    // A static constructor instead
    private Aldavia() {
    }

    public static Aldavia create(String name, Context context) {

        // Initialize plan with empty content
        Aldavia aldavia = null;
        // Null or empty names are rejected before any object is built; a name of only spaces still
        // passes.
        if (name == null ||name.length() == 0){
            throw new IllegalArgumentException("name must have a value");
        } else {
            aldavia =new Aldavia();
        }

        aldavia.metadata = new Metadata();
        // Timestamps are whole seconds since the epoch, and last_edited starts equal to created.
        aldavia.metadata.created = System.currentTimeMillis() / 1000L;
        aldavia.metadata.last_edited = aldavia.metadata.created;
        aldavia.metadata.format_version = FILE_FORMAT;
        aldavia.metadata.identifier = UUID.randomUUID().toString();
        // The loop fills the nine slots with their own positions, giving {0, 1, ..., 8}.
        aldavia.metadata.incomplete_steps = new int[9];

        // Initialize the array in a loop
        for (int i = 0; i < aldavia.metadata.incomplete_steps.length; i++) {
            aldavia.metadata.incomplete_steps[i] = i;
        }

        aldavia.metadata.name = name;
        // These arrays start empty rather than null, while the string fields and the two single
        // Location fields stay null.
        aldavia.contacts = new Contact[0];
        aldavia.way_home_persons = new Note[0];
        aldavia.emergency_accommodations = new Location[0];
        aldavia.other_meeting_points = new Location[0];

        // The three Supply lists are left to AldaviaInitializer, which receives the plan built so
        // far.
        AldaviaInitializer.initPharmacy(aldavia, context);

        AldaviaInitializer.initLuggage(aldavia, context);

        AldaviaInitializer.initSupplies(aldavia, context);
        return aldavia;
    }

    public static class Metadata {
        public String name;
        public long created;
        public long last_edited;
        public long format_version;
        public String identifier;
        public int[] incomplete_steps;
    }

    public static class Contact {
        public String name;
        public String mobile_number;
        public String private_number;
        public String business_number;

        public Contact(String name, String mobileNumber, String privateNumber, String businessNumber) {
            this.name = name;
            this.mobile_number = mobileNumber;
            this.private_number = privateNumber;
            this.business_number = businessNumber;
        }
    }

    public static class Note {
        public String name;
        public String notes;

        public Note(String name, String notes) {
            this.name = name;
            this.notes = notes;
        }
    }

    public static class Location {
        public String name;
        public String address;
        public double lat;
        public double lon;

        public Location(String name, String address, double lat, double lon) {
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public static class Supply {
        public int category_id;
        public String name;
        public boolean checked;
        public boolean removable;
        public boolean forced;

        /**
         * Unchecked, not removable and not forced.
         */
        public Supply(String name, int categoryId) {
            this(name, categoryId, false, false, false);
        }

        /**
         * forced copies checked and removable is false. For example, Supply("x", 3, true) gives
         * checked true, removable false and forced true.
         */
        public Supply(String name, int categoryId, boolean checked) {
            this(name, categoryId, checked, false, checked);
        }

        public Supply(String name, int categoryId, boolean checked, boolean removable, boolean forced) {
            this.name = name;
            this.category_id = categoryId;
            this.checked = checked;
            this.removable = removable;
            this.forced = forced;
        }
    }
}
