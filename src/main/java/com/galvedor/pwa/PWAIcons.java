package com.galvedor.pwa;

import com.galvedor.prop.ModuleApp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The icons of a Progressive Web App, rendered in the sizes of its manifest from the icon assets of
 * the application.
 */
public final class PWAIcons {

	/**
	 * The images the icons are rendered from.
	 *
	 * @param icon The icon, or null.
	 * @param maskable The maskable icon, or null for the icon on the background.
	 * @param monochrome The monochrome icon, or null.
	 * @param apple The Apple touch icon, or null for the icon on the background.
	 * @param assets The other PWA assets by their path in the assets folder, e.g. "PWA/screenshots/a.png".
	 * @param background The background of the maskable and Apple icons.
	 */
	public record Sources(byte[] icon, byte[] maskable, byte[] monochrome, byte[] apple, Map<String, byte[]> assets, Color background) {
	}

	/** The share of a maskable icon its content takes, the rest being the safe zone's margin. */
	private static final double MASKABLE_CONTENT = 0.8;

	private PWAIcons() {
	}

	/**
	 * @return The background color of the application's icons (pwaBackground, "#RRGGBB"), white by default.
	 */
	public static Color getBackground(ModuleApp moduleApp) {
		String color = moduleApp.getString("pwaBackground"); //$NON-NLS-1$
		try {
			return color != null ? Color.decode(color.trim()) : Color.WHITE;
		} catch (NumberFormatException e) {
			return Color.WHITE;
		}
	}

	/**
	 * Renders an icon as a square PNG.
	 *
	 * @param source The image, in a format ImageIO reads.
	 * @param size The size in pixels.
	 * @param background The background filling the icon, null for a transparent one.
	 * @param contentShare The share of the size the image takes, centered.
	 * @return The PNG, or null when the image cannot be read.
	 */
	public static byte[] render(byte[] source, int size, Color background, double contentShare) throws IOException {
		BufferedImage image = source != null ? ImageIO.read(new ByteArrayInputStream(source)) : null;
		if (image == null) {
			return null;
		}
		BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = icon.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			if (background != null) {
				g.setColor(background);
				g.fillRect(0, 0, size, size);
			}
			int content = (int)Math.round(size * contentShare);
			int offset = (size - content) / 2;
			g.drawImage(image, offset, offset, content, content, null);
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", out); //$NON-NLS-1$
		return out.toByteArray();
	}

	/**
	 * @return The icon of a generated file name, e.g. "icon-192-maskable.png", or null when the sources have none.
	 */
	public static byte[] renderFile(Sources sources, String fileName) throws IOException {
		return switch (fileName) {
			case "icon-192.png" -> render(sources.icon(), 192, null, 1);
			case "icon-512.png" -> render(sources.icon(), 512, null, 1);
			case "icon-192-maskable.png" -> renderMaskable(sources, 192);
			case "icon-512-maskable.png" -> renderMaskable(sources, 512);
			case "icon-192-monochrome.png" -> render(sources.monochrome(), 192, null, 1);
			case "icon-512-monochrome.png" -> render(sources.monochrome(), 512, null, 1);
			case "apple-touch-icon.png" -> sources.apple() != null ? render(sources.apple(), 180, sources.background(), 1)
					: render(sources.icon(), 180, sources.background(), MASKABLE_CONTENT);
			default -> null;
		};
	}

	private static byte[] renderMaskable(Sources sources, int size) throws IOException {
		return sources.maskable() != null ? render(sources.maskable(), size, null, 1) : render(sources.icon(), size, sources.background(), MASKABLE_CONTENT);
	}
}
