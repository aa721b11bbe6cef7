package ch.admin.babs.alertswiss.model;

import io.openmobilemaps.mapscore.shared.map.coordinates.Coord;
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfo;

import kotlin.collections.CollectionsKt;

/**
 * Values come from a map vector feature's properties plus its coordinate. The constructor reads
 * five required keys through NotfalltreffpunktKt and throws when any of them is absent. The other
 * keys are optional and may leave their fields null. getAddress formats the stored parts into a
 * multi-line address, and getHasLinks reports whether either link field is set.
 */
public final class Notfalltreffpunkt {
    private final String bemerkungen;
    private final String cantonId;
    private final Coord coordinate;
    private final String gebaeudeBezeichnung;
    private final String gemeinde;
    private final String id;
    private final String linkbabs;
    private final String linkkanton;
    private final String nummer;
    private final String ort;
    private final int plz;
    private final String strasse;

    public Notfalltreffpunkt(VectorLayerFeatureInfo featureInfo, Coord coordinate) {
        this.coordinate = coordinate;

        String ortValue = NotfalltreffpunktKt.string(featureInfo, "ort");
        String idValue = NotfalltreffpunktKt.string(featureInfo, "ntp-id");
        // The value is read as a long and narrowed to int by integer.
        Integer plzValue = NotfalltreffpunktKt.integer(featureInfo, "plz");
        String gemeindeValue = NotfalltreffpunktKt.string(featureInfo, "gemeinde");
        String kantonValue = NotfalltreffpunktKt.string(featureInfo, "kanton");
        // All five required values must be non-null. Otherwise the exception message lists all
        // five, with missing ones printed as null, for example "id=null, plz=3000, ...".
        if (idValue != null && plzValue != null && ortValue != null && gemeindeValue != null && kantonValue != null) {
            this.id = idValue;
            this.plz = plzValue.intValue();
            this.ort = ortValue;
            this.gemeinde = gemeindeValue;
            this.cantonId = kantonValue;
            // Optional keys: each of these fields stays null when its property is absent.
            this.strasse = NotfalltreffpunktKt.string(featureInfo, "strasse");
            this.nummer = NotfalltreffpunktKt.string(featureInfo, "nummer");
            this.bemerkungen = NotfalltreffpunktKt.string(featureInfo, "bemerkungen");
            this.linkkanton = NotfalltreffpunktKt.string(featureInfo, "linkkanton");
            this.linkbabs = NotfalltreffpunktKt.string(featureInfo, "linkbabs");
            this.gebaeudeBezeichnung = NotfalltreffpunktKt.string(featureInfo, "gebbezeichnung");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Notfalltreffpunkt - Missing required feature info fields on creation: id=");
            sb.append(idValue);
            sb.append(", plz=");
            sb.append(plzValue);
            sb.append(", ort=");
            sb.append(ortValue);
            sb.append(", gemeinde=");
            sb.append(gemeindeValue);
            sb.append(", cantonId=");
            sb.append(kantonValue);
            throw new IllegalArgumentException(sb.toString());
        }
    }

    public final String getAddress() {
        // listOfNotNull drops null parts, so the street line is strasse and nummer joined by a
        // space, one of them alone, or empty when both are null. The other arguments mean no
        // prefix, no postfix and no limit.
        String streetLine = CollectionsKt.joinToString(
                CollectionsKt.listOfNotNull(new String[]{this.strasse, this.nummer}),
                " ",
                "",
                "",
                -1,
                "...",
                null
        );

        // The address has up to three lines joined by newlines. An empty street line becomes null,
        // so it is dropped rather than left blank. The last line is never null, because plz is an
        // int. Example: gebaeudeBezeichnung null, strasse "Hauptweg", nummer "5", plz 3000 and
        // gemeinde "Ort" yield "Hauptweg 5\n3000 Ort".
        return CollectionsKt.joinToString(
                CollectionsKt.listOfNotNull(new String[]{
                        this.gebaeudeBezeichnung,
                        (streetLine.length() > 0) ? streetLine : null,
                        this.plz + " " + this.gemeinde
                }),
                "\n",
                "",
                "",
                -1,
                "...",
                null
        );
    }

    public final String getBemerkungen() {
        return bemerkungen;
    }

    public final String getCantonId() {
        return cantonId;
    }

    public final Coord getCoordinate() {
        return coordinate;
    }

    /**
     * True when at least one of the two optional link values was present in the feature.
     */
    public final boolean getHasLinks() {
        return (linkkanton != null) || (linkbabs != null);
    }

    public final String getId() {
        return id;
    }

    public final String getLinkbabs() {
        return linkbabs;
    }

    public final String getLinkkanton() {
        return linkkanton;
    }

    public final String getOrt() {
        return ort;
    }
}
