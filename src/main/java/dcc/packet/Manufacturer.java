/*
 * Lists DCC decoder manufacturers, each with a numeric id, a short label, a description and a
 * country, and maps ids back to constants. Any id not listed resolves to NONE, and describeCode
 * falls back to a hex rendering for such ids.
 */
package dcc.packet;

import app.util.Country;
import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.TextFormatter;

public enum Manufacturer implements IntValued<Manufacturer> {
    /**
     * Id 0, and also the fallback for unknown ids; its country is null, as is PD_DIY's.
     */
    NONE(0x00, "???", null),
    NCE(0x0B, "NCE Corporation", Country.US),
    PD_DIY(0x0D, "PD", "Public Domain & DIY", null),
    AMW(0x13, "AMW", Country.AT),
    T4T(0x14, "T4T – Technology for Trains GmbH", Country.DE    ),
    PASSMANN(0x1B, "Passman", Country.DE),
    HELJAN(0x1C, "Heljan A/S", Country.DK   ),
    DIGIRAILS(0x2A, "Digirails", Country.NL   ),
    SPROG(0x2C, "SProg", Country.UK   ),
    HORNBY(0x30, "Hornby Hobbies Ltd", Country.UK     ),
    DCC_SUPLIES(0x33, "DCC Supplies, Ltd", Country.UK),
    KROIS(0x34, "Krois-Modell", Country.AT        ),
    RAUTENHAUS(0x35, "Rautenhaus Digital Vertrieb", Country.DE     ),
    QELECTRONICS(0x37, "QElectronics GmbH", Country.DE      ),
    BLUECHER(0x3C, "Blücher-Electronic", Country.DE),
    TAMS(0x3E, "Tams Elektronik GmbH", Country.DE        ),
    DIGITAL_BAHN(0x40, "Digital Bahn", Country.DE         ),
    GAUGEMASTER(0x41, "Gaugemaster", Country.UK         ),
    MAWE(0x44, "MAWE Elektronik", Country.CH        ),
    LS_MODELS(0x4D, "LS", "LS Models Sprl", Country.BE),
    HAG(0x52, "HAG Modelleisenbahn AG", Country.CH        ),
    JSS(0x53, "JSS-Elektronic", Country.DE),
    UHLENBROCK(0x55, "Uhlenbrock GmbH", Country.DE      ),
    DH(0x61, "D&H", "Doehler & Haas", Country.DE),
    LENZ(0x63, "Lenz Elektronik GmbH", Country.DE         ),
    BACHMANN(0x65, "Bachmann Trains", Country.US        ),
    TRAINTECH(0x68, "TrainTech", Country.NL     ),
    VIESSMANN(0x6D, "Viessmann Modellspielwaren GmbH", Country.DE),
    HKE(0x6F, "Haber & König Electronics GmbH", Country.AT),
    LSD(0x70, "LSdigital", Country.DE),
    DIETZ(0x73, "Dietz Modellbahntechnik", Country.DE),
    CTE(0x75, "cT Elektronik", Country.AT     ),
    MUET(0x76, "MÜT GmbH", Country.DE),
    GALLAFEN(0x7A, "Gallafen", Country.NL),
    GALVENOR(0x7B, "Galvenor Elektronik, GmbH", Country.DE),
    PROFILOK(0x7D, "ProfiLok Modellbahntechnik GmbH", Country.DE),
    ATLAS(0x7F, "Atlas Model Railroad Products", Country.US   ),
    DIGITRAX(0x81, "Digitrax", Country.US     ),
    TRIX(0x83, "Trix Modelleisenbahn", Country.DE    ),
    ZTC(0x84, "ZTC", Country.UK    ),
    ZIMO(0x91, "Zimo Elektronik", Country.AT       ),
    ESU(0x97, "Electronic Solutions Ulm GmbH", Country.DE),
    FLEISCHMANN(0x9B, "Gebr. Fleischmann GmbH & Co.", Country.DE),
    KUEHN(0x9D, "Kuehn Ing.", Country.DE    ),
    LGB(0x9F, "LGB", Country.DE),
    ROCO(0xA1, "Modelleisenbahn GmbH (Roco)", Country.AT),
    ARNOLD(0xAD, "Arnold/Rivarossi", Country.DE),
    BRAWA(0xBA, "BRAWA Modellspielwaren GmbH & Co.", Country.DE),
    FICHTELBAHN(0xFB, "FichtelBahn", Country.DE);

    /**
     * Built from all constants after they exist; fromCode and forValue both consult it, with NONE
     * as the default.
     */
    private static final EnumValueMap<Manufacturer> LOOKUP = EnumValueMap.of(Manufacturer.values());
    private final int code;
    private final String label;
    private final String description;
    private final Country country;

    /**
     * Passes a null label, so the label becomes the constant's name, such as "NCE" for NCE, while
     * PD_DIY keeps its explicit "PD".
     */
    Manufacturer(int code, String description, Country country) {
        this(code, null, description, country);
    }

    Manufacturer(int code, String label, String description, Country country) {
        this.code = code;
        this.label = (label == null ? name() : label);
        this.description = description;
        this.country = country;
    }

    /**
     * Unknown ids return NONE rather than null, so fromCode(0x0B) is NCE and fromCode(0x99) is
     * NONE.
     */
    public static Manufacturer fromCode(int code) {
        return LOOKUP.getOrDefault(code, NONE);
    }

    /**
     * Because NONE is tested rather than looked up, code 0 also gets the hex text with the "VID=#"
     * prefix instead of "???"; listed ids return their description.
     */
    public static String describeCode(int code) {
        Manufacturer manufacturer = fromCode(code);
        return manufacturer.isNone() ? TextFormatter.toHexLong(code, 1, "VID=#") : manufacturer.description;
    }

    /**
     * Ignores the constant it is called on and behaves exactly like fromCode.
     */
    @Override
    public Manufacturer forValue(int value) {
        return LOOKUP.getOrDefault(value, NONE);
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * Shows the id in decimal, so NCE prints as "(11) NCE Corporation".
     */
    @Override
    public String toString() {
        return "(" + code + ") " + description;
    }

    public boolean isNone() {
        return this == NONE;
    }
}
