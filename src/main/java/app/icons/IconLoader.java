package app.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import app.cache.AbstractImageLoader;
import app.cache.SizeLimit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Logger;

/**
 * <p>The single point to access app icons provided by {@link AbstractImageLoader}.</p>
 * <p>The icon size is picked from the device density.</p>
 */
public final class IconLoader extends AbstractImageLoader<Bitmap>
{
	static final Logger LOG = Logger.getLogger(IconLoader.class.getName());

	private final Resources resources;
	private final String iconBase;

	private IconLoader(final Context context)
	{
		resources = context.getResources();
		// The "!/" prefix makes get read these icons as bundled resources; the density
		// bucket names the folder, so an xhigh screen gets "!/images/functions/48/".
		iconBase = "!/images/functions/" + densityBucket() + "/";
	}

	private String encodeBitmap(final OutputStream stream, final Bitmap icon)
	{
		// PNG keeps transparency. Opaque icons are written as JPEG at quality 90. The returned
		// string is the extension of the format written.
		if (icon.hasAlpha())
		{
			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return "png";
		}

		icon.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		return "jpg";
	}

	public static void install(final Context context)
	{
		setInstance(new IconLoader(context));
	}

	private static IconLoader instance()
	{
		return (IconLoader)getInstance();
	}

	/**
	 * Maps the screen density to an icon size in pixels. Any density not listed falls back to 32.
	 */
	private int densityBucket()
	{
		final int dpi = resources.getDisplayMetrics().densityDpi;
		switch (dpi)
		{
		case DisplayMetrics.DENSITY_LOW:
			return 16;

		case DisplayMetrics.DENSITY_MEDIUM:
		case DisplayMetrics.DENSITY_TV:
			return 24;

		case DisplayMetrics.DENSITY_HIGH:
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_400:
			return 48;

		case DisplayMetrics.DENSITY_XXHIGH:
		case DisplayMetrics.DENSITY_XXXHIGH:
			return 72;

		default:
			return 32;

		}
	}

	/**
	 * Load an app icon from its name.
	 *
	 * @param name the icon name
	 * @return the icon or null if it could not be loaded
	 */
	public static Bitmap load(final String name)
	{
		return instance().loadFromPath(name);
	}

	private Bitmap loadFromPath(final String name)
	{
		final String path = iconBase + name + ".png";
		return getCached(path, SizeLimit.NONE);
	}

	@Override
	protected final Bitmap decodeStream(final InputStream stream)
	{
		return BitmapFactory.decodeStream(stream);
	}

	@Override
	public Bitmap get(final String path, final SizeLimit sizeLimit)
	{
		// An empty path yields null without opening anything.
		if (path.length() == 0)
			return null;

		InputStream stream = null;
		try
		{
			if (path.startsWith("!/"))
			{
				// substring(1) drops only the "!", keeping the leading slash, so "!/images/a.png"
				// is looked up as "/images/a.png".
				final URL resource = getResource(path.substring(1));
				stream = resource != null ? resource.openStream() : null;
			}
			else
			{
				final File file = resolveFile(path);
				stream = file != null ? new FileInputStream(file) : null;
			}

			// A missing resource or unresolved file leaves the stream null and ends in a null
			// result. An IOException is logged and also yields null.
			if (stream != null)
				return BitmapFactory.decodeStream(stream);
		}
		catch (final IOException e)
		{
			LOG.warning(e.getLocalizedMessage());
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (final IOException e)
				{
					// ignore
				}
			}
		}
		return null;
	}

	@Override
	public final String encode(final OutputStream stream, final Object icon)
	{
		// Objects other than Bitmap are not encoded, and the result is null.
		return icon instanceof Bitmap ? encodeBitmap(stream, (Bitmap)icon) : null;
	}
}
