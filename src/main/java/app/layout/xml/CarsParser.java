package app.layout.xml;

import app.railway.control.TrackBlock;
import app.xml.ElementHandler;

/**
 * Creates the list of rolling stock on the layout.
 */
public final class CarsParser extends ItemLoader<TrackBlock> {
    /**
     * Creates a new parser for cars.
     * @param source for alternative settings
     */
    public CarsParser(LayoutSource source) {
        super(source, "cars", createCarSource(source));
    }

    private static ElementHandler<TrackBlock> createCarSource(LayoutSource source) {
        // A load option chooses between the dedicated car parser and a generic parser for the car
        // root tag.
        return source.getSettings().getMonitor().getCapabilities().hasCars()
                ? new CarParser(source) : new RootTagParser<TrackBlock>("car", source);
    }
}
