/*
 * Stand-in for the early (alpha) Processing applet framework and its renderer, which no registry
 * serves. It holds only the members that Hell calls, drawn with AWT and Java2D into an off-screen
 * image: it calls setup() once, then loop() each frame, and keeps mouseX and mouseY. loadFont reads
 * no file: text is drawn with a system font at the size given to textFont.
 * main does the applet viewer's part: java BApplet Hell opens the sketch in a window.
 */
import java.awt.*;
import java.awt.event.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Each drawing call paints straight into one off-screen image through a single Graphics2D whose
 * fill and stroke settings all calls share; shapes collect vertices until endShape draws them, and
 * paint copies the image to the screen.
 */
public class BApplet extends Canvas {

    int width, height;
    int mouseX, mouseY;

    BufferedImage image;
    Graphics2D g;
    float rate = 60;
    Color fillColor = Color.white, strokeColor = Color.black;
    boolean filled = true, stroked = true;
    boolean centred;
    int shapeKind;
    ArrayList<Point2D.Float> vertices = new ArrayList<>();
    ArrayDeque<AffineTransform> transforms = new ArrayDeque<>();

    public BApplet(){
        addMouseMotionListener(new MouseMotionAdapter(){
            public void mouseMoved(MouseEvent e){ mouseX = e.getX(); mouseY = e.getY(); }
            public void mouseDragged(MouseEvent e){ mouseX = e.getX(); mouseY = e.getY(); }
        });
    }

    void setup(){}
    void loop(){}

    void size(int w, int h){
        width = w; height = h;
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        setPreferredSize(new Dimension(w, h));
    }

    void framerate(float r){ rate = r; }

    Font loadFont(String name){ return new Font(Font.SANS_SERIF, Font.PLAIN, 1); }
    void textFont(Font font, float size){ g.setFont(font.deriveFont(size)); }

    void text(String s, float x, float y){
        g.setColor(fillColor);
        g.drawString(s, x, y);
    }

    /**
     * Unlike Processing, whose color() also sets the alpha bits, this packs only red, green and
     * blue, each truncated to an int.
     */
    int color(float r, float g, float b){ return ((int) r << 16) | ((int) g << 8) | (int) b; }

    void background(int c){
        AffineTransform t = g.getTransform();
        g.setTransform(new AffineTransform());
        g.setColor(new Color(c));
        g.fillRect(0, 0, width, height);
        g.setTransform(t);
    }

    void fill(int c){ fillColor = new Color(c); filled = true; }
    void fill(float r, float g, float b){ fill(color(r, g, b)); }
    void noFill(){ filled = false; }
    void stroke(int c){ strokeColor = new Color(c); stroked = true; }
    void stroke(float r, float g, float b){ stroke(color(r, g, b)); }
    void noStroke(){ stroked = false; }
    void strokeWeight(float w){ g.setStroke(new BasicStroke(w)); }

    void push(){ transforms.push(g.getTransform()); }
    void pop(){ g.setTransform(transforms.pop()); }
    /**
     * The z factor is ignored here, whereas Processing's three-argument scale also scales depth.
     */
    void scale(float x, float y, float z){ g.scale(x, y); }

    void beginShape(int kind){ shapeKind = kind; vertices.clear(); }
    void vertex(float x, float y){ vertices.add(new Point2D.Float(x, y)); }

    void endShape(){
        Point2D.Float[] v = vertices.toArray(new Point2D.Float[0]);
        if(shapeKind == 32){
            // a separate segment for each pair of vertices
            for(int i = 0; i + 1 < v.length; i += 2) drawShape(new Line2D.Float(v[i], v[i + 1]), false);
        }
        else if(shapeKind == 33){
            // one connected open line
            Path2D.Float p = new Path2D.Float();
            for(int i = 0; i < v.length; i++){
                if(i == 0) p.moveTo(v[i].x, v[i].y); else p.lineTo(v[i].x, v[i].y);
            }
            drawShape(p, false);
        }
        else if(shapeKind == 65){
            // a strip of quads from alternating top and bottom vertices
            for(int i = 0; i + 3 < v.length; i += 2){
                Path2D.Float p = new Path2D.Float();
                p.moveTo(v[i].x, v[i].y);
                p.lineTo(v[i + 1].x, v[i + 1].y);
                p.lineTo(v[i + 3].x, v[i + 3].y);
                p.lineTo(v[i + 2].x, v[i + 2].y);
                p.closePath();
                drawShape(p, true);
            }
        }
    }

    void ellipseMode(int mode){ centred = mode == 3; }

    void ellipse(float x, float y, float w, float h){
        if(centred){ x -= w / 2; y -= h / 2; }
        drawShape(new Ellipse2D.Float(x, y, w, h), true);
    }

    void rect(float x, float y, float w, float h){ drawShape(new Rectangle2D.Float(x, y, w, h), true); }

    void drawShape(Shape s, boolean fillable){
        if(fillable && filled){ g.setColor(fillColor); g.fill(s); }
        if(stroked){ g.setColor(strokeColor); g.draw(s); }
    }

    float random(float high){ return (float) (Math.random() * high); }
    float random(float low, float high){ return low + random(high - low); }
    float sqrt(float a){ return (float) Math.sqrt(a); }

    public void paint(Graphics screen){ if(image != null) screen.drawImage(image, 0, 0, null); }
    public void update(Graphics screen){ paint(screen); }

    public static void main(String[] args) throws Exception {
        BApplet applet = (BApplet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        EventQueue.invokeLater(() -> {
            Frame frame = new Frame(args[0]);
            frame.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e){ System.exit(0); }
            });
            applet.setup();
            frame.add(applet);
            frame.pack();
            frame.setResizable(false);
            frame.setVisible(true);
            new javax.swing.Timer(Math.round(1000 / applet.rate), e -> {
                applet.loop();
                applet.repaint();
            }).start();
        });
    }
}
