package at.lcm.x2c.gui.utils;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * An icon drawn from the {@code <path>} elements of a small SVG resource (a subset of the path
 * syntax).
 * <p>
 * Paths without a fill, with {@code currentColor} or with an unrecognized fill are drawn in the
 * theme ink (see {@link #inkColor(Component)}). Pure white paths are cut out of the ink drawn so
 * far. Paths with another hex fill keep their own color, unless the component is disabled.
 */
public final class SvgIcon implements Icon {

  /** Ink color on the light theme. */
  public static final Color LIGHT_INK = new Color(4, 56, 130);

  /** Ink color on the dark theme. */
  public static final Color DARK_INK = new Color(140, 180, 240);

  /** Icon dimension of the main toolbar actions. */
  public static final int TOOLBAR_ICON_SIZE = 20;

  /**
   * Only the attribute text up to the first '>' is searched for d and fill, so the opening tag of
   * one path is read on its own.
   */
  private static final Pattern PATH_ELEMENT = Pattern.compile("<path\\b([^>]*)>");
  private static final Pattern PATH_DATA = Pattern.compile("\\bd=\"([^\"]+)\"");
  private static final Pattern FILL = Pattern.compile("\\bfill=\"([^\"]*)\"");
  private static final Pattern HEX_COLOR = Pattern.compile("#([0-9a-fA-F]{6})");
  private static final Pattern VIEW_BOX = Pattern.compile("\\bviewBox=\"([^\"]+)\"");

  /**
   * Commands outside M/L/H/V/C/Z are not tokens at all, so their letters vanish and their numbers
   * count toward the previous command; "1e3" and ".5" are single numbers.
   */
  private static final Pattern TOKEN = Pattern.compile(
      "[MmLlHhVvCcZz]|[-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?");

  /** Pure white fill: marks a path that is subtracted from the ink. */
  private static final int WHITE = 0xFFFFFF;

  /** Fill intents of the SVG layers. */
  private enum Kind {

    /** Drawn in the theme ink. */
    INK,

    /** Pure white: cut out of the pending ink; not drawn on its own. */
    CUT,

    /** Own fixed color. */
    FIXED
  }

  /** An SVG layer before it is scaled into the icon. */
  private static final class Layer {

    private final Shape shape;
    private final Kind kind;
    private final Color color;

    Layer(final Shape shape, final Kind kind, final Color color) {

      this.shape = shape;
      this.kind = kind;
      this.color = color;
    }
  }

  /** A drawing step for the icon instance: fixed color or (null) theme ink. */
  private static final class Step {

    private final Shape shape;
    private final Color color;

    Step(final Shape shape, final Color color) {

      this.shape = shape;
      this.color = color;
    }
  }

  private final List<Step> steps;

  private final int width;

  private final int height;

  private SvgIcon(final List<Step> steps, final int width, final int height) {

    this.steps = steps;
    this.width = width;
    this.height = height;
  }

  /**
   * Loads the glyph of a resource as an icon of the desired size, scaled uniformly and centered.
   * <p>
   * With {@code fitToContent}, the bounds of the drawn content are used instead of the SVG
   * viewBox. Without a usable viewBox, the content bounds are used as well.
   * <p>
   * On read and parse errors an <strong>empty icon</strong> is returned.
   *
   * @param resource classpath resource of the {@code .svg} file
   * @param width icon width in Swing units
   * @param height icon height in Swing units
   * @param fitToContent scales the drawn content instead of the viewBox
   * @return icon; without valid content it draws nothing
   */
  public static SvgIcon load(final String resource, final int width, final int height,
      final boolean fitToContent) {

    final var text = readResource(resource);
    // Stays empty when the resource cannot be read, which gives an icon that paints nothing but
    // still reports its size.
    var layers = Collections.<Layer>emptyList();
    var content = (Rectangle2D) null;

    if (text != null) {
      try {
        layers = parseLayers(text);
        // A viewBox with other than four numbers yields null here and falls through to the content
        // bounds below.
        content = fitToContent ? null : parseViewBox(text);

        if (content == null) {
          content = bounds(layers);
        }
      } catch (final RuntimeException ignored) {
        // invalid SVG becomes an empty icon
        layers = Collections.emptyList();
        content = null;
      }
    }

    return new SvgIcon(steps(layers, content, width, height), width, height);
  }

  /**
   * Bakes layers and content rectangle into drawing steps in the target canvas.
   */
  private static List<Step> steps(final List<Layer> layers, final Rectangle2D content,
      final int width, final int height) {

    // A zero-width or zero-height content box would divide by zero in the scale below, so it also
    // gives an empty icon.
    if (content == null || layers.isEmpty() || content.getWidth() <= 0
        || content.getHeight() <= 0) {
      return Collections.emptyList();
    }

    // The smaller ratio keeps the aspect; e.g. content 24x12 into 20x20 gives scale 20/24, about
    // 0.83, and the height becomes 10.
    final var scale = Math.min((double) width / content.getWidth(),
        (double) height / content.getHeight());
    // Centers the scaled content and moves its origin to zero; in the 24x12 example the y offset
    // is (20 - 10) / 2 = 5.
    final var transform = AffineTransform.getTranslateInstance(
        ((double) width - content.getWidth() * scale) / 2d - content.getX() * scale,
        ((double) height - content.getHeight() * scale) / 2d - content.getY() * scale);
    transform.scale(scale, scale);

    final var steps = new ArrayList<Step>();
    // Ink paths are merged into one area so that a later white path can cut through all ink drawn
    // before it.
    var pending = new Area();

    for (final var layer : layers) {
      switch (layer.kind) {
        case INK:
          pending.add(new Area(layer.shape));
          break;

        case CUT:
          // A cut only removes ink from the current run, never from fixed-color shapes that came
          // earlier.
          pending.subtract(new Area(layer.shape));
          break;

        default:
          // FIXED ends the ink run, so that the document's paint order is kept
          addInk(steps, pending, transform);
          pending = new Area();
          steps.add(new Step(transform.createTransformedShape(layer.shape), layer.color));
      }
    }
    addInk(steps, pending, transform);

    return steps;
  }

  private static void addInk(final List<Step> steps, final Area area,
      final AffineTransform transform) {

    if (!area.isEmpty()) {
      steps.add(new Step(transform.createTransformedShape(area), null));
    }
  }

  /**
   * Ink color for the current look and feel and the component state.
   *
   * @param c component for the enabled state, may be null
   * @return disabled ink on a disabled component, otherwise theme ink
   */
  public static Color inkColor(final Component c) {

    if (c != null && !c.isEnabled()) {
      final var disabled = UIManager.getColor("Label.disabledForeground");

      return disabled != null ? disabled : Color.GRAY;
    }

    return FlatLaf.isLafDark() ? DARK_INK : LIGHT_INK;
  }

  @Override
  public int getIconWidth() {

    return width;
  }

  @Override
  public int getIconHeight() {

    return height;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {

    if (steps.isEmpty()) {
      return;
    }

    // Works on a copy so that the color, hint and translation do not leak into the caller's
    // Graphics.
    final var g2 = (Graphics2D) g.create();

    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.translate(x, y);
      final var ink = inkColor(c);
      final var disabled = c != null && !c.isEnabled();

      for (final var step : steps) {
        // On a disabled component fixed colors are drawn in the disabled ink as well
        g2.setColor(step.color != null && !disabled ? step.color : ink);
        g2.fill(step.shape);
      }
    } finally {
      g2.dispose();
    }
  }

  /**
   * Collects path layers with fill intent from the {@code <path .../>} elements.
   *
   * @param svg file content
   * @return layers in document order
   */
  private static List<Layer> parseLayers(final String svg) {

    final var layers = new ArrayList<Layer>();
    final var element = PATH_ELEMENT.matcher(svg);

    while (element.find()) {
      final var attrs = element.group(1);
      final var d = PATH_DATA.matcher(attrs);

      if (!d.find()) {
        continue;
      }

      final var shape = parsePath(d.group(1));
      final var fill = FILL.matcher(attrs);

      // An empty fill="" is neither currentColor nor none nor a hex color, so it ends up as ink as
      // well.
      if (!fill.find() || "currentColor".equals(fill.group(1))) {
        layers.add(new Layer(shape, Kind.INK, null)); // currentColor = theme ink
      } else if ("none".equals(fill.group(1))) { // unfilled path is not drawn
        continue;
      } else {
        // matches() needs the whole value, so "#fff" or "#ffffff80" are not recognized and become
        // ink.
        final var hex = HEX_COLOR.matcher(fill.group(1));

        if (!hex.matches()) {
          layers.add(new Layer(shape, Kind.INK, null)); // unknown color becomes theme ink too
        } else {
          final var rgb = Integer.parseInt(hex.group(1), 16);

          // Pure white is a punch-out, any other color is kept as it is
          layers.add(rgb == WHITE ? new Layer(shape, Kind.CUT, null)
              : new Layer(shape, Kind.FIXED, new Color(rgb)));
        }
      }
    }

    return layers;
  }

  /**
   * Reads the viewBox content rectangle ({@code min-x min-y width height}).
   *
   * @param svg file content
   * @return content rectangle or null without valid viewBox
   */
  private static Rectangle2D parseViewBox(final String svg) {

    final var matcher = VIEW_BOX.matcher(svg);

    if (!matcher.find()) {
      return null;
    }

    final var nums = matcher.group(1).trim().split("[\\s,]+");

    if (nums.length != 4) {
      return null;
    }

    return new Rectangle2D.Double(Double.parseDouble(nums[0]), Double.parseDouble(nums[1]),
        Double.parseDouble(nums[2]), Double.parseDouble(nums[3]));
  }

  /**
   * Content bounds, used instead of the viewBox.
   *
   * @param layers parsed layers
   * @return bounds of all layers or null without layers
   */
  private static Rectangle2D bounds(final List<Layer> layers) {

    Rectangle2D bounds = null;

    for (final var layer : layers) {
      // The first box is copied so that add() below never changes a shape's own bounds.
      if (bounds == null) {
        bounds = layer.shape.getBounds2D();
      } else {
        bounds.add(layer.shape.getBounds2D());
      }
    }

    return bounds;
  }

  /**
   * Parses the subset of path commands M/L/H/V/C/Z (absolute and relative). Also accepts
   * repeated coordinates after a command without repeating the letter.
   *
   * @param d content of the {@code d} attribute
   * @return parsed path
   */
  static Shape parsePath(final String d) {

    // Even-odd filling lets inner subpaths, such as a ring's hole, stay empty without a separate
    // cut.
    final var path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    final var tokens = new ArrayList<String>();
    final var m = TOKEN.matcher(d);

    while (m.find()) {
      tokens.add(m.group());
    }

    var x = 0d;
    var y = 0d;
    var startX = 0d;
    var startY = 0d;
    // Numbers before any command letter are read as an absolute move.
    var cmd = 'M';
    var i = 0;

    while (i < tokens.size()) {
      final var token = tokens.get(i);

      if (Character.isLetter(token.charAt(0))) {
        cmd = token.charAt(0);
        i++;

        // Z takes no parameters; the current point goes back to the start of the subpath so
        // relative commands continue from there.
        if (cmd == 'Z' || cmd == 'z') {
          path.closePath();
          x = startX;
          y = startY;
        }
        // The following numbers are the parameters of this command
        continue;
      }

      // Relative commands add to the current point; for C, both control points are also relative
      // to the point before the curve.
      final boolean rel = Character.isLowerCase(cmd);
      double dx = rel ? x : 0d;
      double dy = rel ? y : 0d;

      switch (Character.toUpperCase(cmd)) {
        case 'M':
          x = dx + Double.parseDouble(tokens.get(i));
          y = dy + Double.parseDouble(tokens.get(i + 1));
          path.moveTo(x, y);
          startX = x;
          startY = y;
          i += 2;
          cmd = rel ? 'l' : 'L'; // After M repeated coordinates are an implicit L (not another M)
          break;

        case 'L':
          x = dx + Double.parseDouble(tokens.get(i));
          y = dy + Double.parseDouble(tokens.get(i + 1));
          path.lineTo(x, y);
          i += 2;
          break;

        case 'H':
          x = dx + Double.parseDouble(tokens.get(i));
          path.lineTo(x, y);
          i++;
          break;

        case 'V':
          y = dy + Double.parseDouble(tokens.get(i));
          path.lineTo(x, y);
          i++;
          break;

        case 'C':
          final var x1 = dx + Double.parseDouble(tokens.get(i));
          final var y1 = dy + Double.parseDouble(tokens.get(i + 1));
          final var x2 = dx + Double.parseDouble(tokens.get(i + 2));
          final var y2 = dy + Double.parseDouble(tokens.get(i + 3));
          x = dx + Double.parseDouble(tokens.get(i + 4));
          y = dy + Double.parseDouble(tokens.get(i + 5));
          path.curveTo(x1, y1, x2, y2, x, y);
          i += 6;
          break;

        default:
          // Parameters of an unsupported command are skipped one at a time
          i++;
      }
    }

    return path;
  }

  /**
   * Reads a classpath resource completely as UTF-8.
   *
   * @param resource classpath path
   * @return file content or null without existing file or on read errors
   */
  private static String readResource(final String resource) {

    try (InputStream is = SvgIcon.class.getResourceAsStream(resource)) {
      if (is == null) {
        return null;
      }

      final var bos = new ByteArrayOutputStream();
      final var buf = new byte[4096];

      // n starts at 0 only because a for initializer needs a value; the loop condition reads the
      // first block.
      for (var n = 0; (n = is.read(buf)) != -1; ) {
        bos.write(buf, 0, n);
      }

      return bos.toString("UTF-8");
    } catch (final IOException ignored) {
      return null;
    }
  }
}
