/*
 * Lists known CalneVan node types, each keyed by a manufacturer and a product code, with a display
 * label. find matches a NodeId's VID against the manufacturer value and the low PID bits against
 * the code. It returns the first match in declaration order, or null when nothing matches.
 */
package app.calnevan;

import dcc.packet.Manufacturer;

/**
 * Unterstützt CalneVan beim Auffinden von Einträgen.
 */
public enum NodeKind {

    GBM_BOOST(Manufacturer.PD_DIY, 103, "GBMBoost"),
    GBM_MASTER(Manufacturer.PD_DIY, 104, "GBMBoost Master"),
    S88_BRIDGE(Manufacturer.PD_DIY, 105, "CalneVan S88-Bridge"),
    IO_16(Manufacturer.PD_DIY, 106, "CalneVan IO-16"),
    LIGHT_CONTROL(Manufacturer.PD_DIY, 107, "LightControl"),
    MOBA_LIST(Manufacturer.PD_DIY, 108, "MoBaList"),
    ONE_HUB(Manufacturer.PD_DIY, 114, "OneHub"),
    ONE_DMX(Manufacturer.PD_DIY, 115, "OneDMX"),
    ONE_CONTROL(Manufacturer.PD_DIY, 117, "OneControl"),
    STEP_CONTROL(Manufacturer.PD_DIY, 120, "StepControl"),
    ONE_ST(Manufacturer.PD_DIY, 121, "OneST"),
    ONE_DRIVETURN(Manufacturer.PD_DIY, 122, "OneDriveTurn"),
    IF2(Manufacturer.PD_DIY, 132, "IF2"),
    GBM_16TS(Manufacturer.PD_DIY, 134, " GBM16TS"),
    BIPI(Manufacturer.PD_DIY, 136, "CalneVan-Pi"),
    ONE_OC(Manufacturer.PD_DIY, 204, "OneOC"),
    ONE_WS(Manufacturer.PD_DIY, 205, "OneWS"),
    RF_BASIS(Manufacturer.PD_DIY, 0x8002, "RF-Basis"),
    TAMS_MASTER(Manufacturer.TAMS, 100, "TAMS MC\u00b2"),
    TAMS_INTERFACE(Manufacturer.TAMS, 144, "TAMS Interface"),
    TAMS_S88(Manufacturer.TAMS, 145, "TAMS S88 Adapter"),
    TAMS_BOOSTER(Manufacturer.TAMS, 146, "TAMS Booster"),
    TAMS_MULTI_DECODER(Manufacturer.TAMS, 151, "TAMS Multi-Decoder");

    /**
     * Cached once, so find does not copy the values array on each call.
     */
    private final static NodeKind[] ALL = values();

    private final Manufacturer owner;
    private final int code;
    private final String label;

    /**
     * The json parameter becomes the label returned by toString and getLabel.
     */
    private NodeKind(Manufacturer vendor, int code, String json) {
        this.owner = vendor;
        this.code = code;
        this.label = json;
    }

    /**
     * Sucht den Knotentyp zum Hersteller und zu den unteren {@code mask} Bits der PID.
     *
     * @return der passende Knotentyp oder {@code null}
     */
    public static NodeKind find(NodeId id, int mask) {
        // With mask 8 only the low byte is compared, so RF_BASIS (0x8002) can only match with a
        // mask of at least 16.
        int low = id.lowBits(mask);
        int v = id.getVid();
        for (NodeKind node : ALL) {
            if (node.code == low && node.owner.getValue() == v) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getLabel() {
        return label;
    }
}
