import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The game's jobs through Hell's own setup() and loop(), as the frame loop calls them, then the
 * rules they rest on. Hell draws random() for the ground, each body and the spawns, so each test
 * sets up the humans it needs: a humans array with no empty slot takes no spawn.
 */
class HellTest {

    static Hell game(int mouseX, int mouseY){
        Hell h = new Hell();
        h.setup();
        h.mouseX = mouseX;
        h.mouseY = mouseY;
        return h;
    }

    static Hell.Human human(Hell h, float x, float y){
        Hell.Human m = h.new Human();
        m.trans(h.new Vec(x, y));
        return m;
    }

    static float mean(Hell.Human m, boolean x){
        float s = 0;
        for(Hell.MassPoint p : m.pts) s += x ? p.pos.x : p.pos.y;
        return s / m.pts.length;
    }

    /**
     * The human's mean x after one frame with the pointer at mouseX, or NaN if it was not on the
     * ground; then its state is put back.
     */
    static float stepWithPointerAt(Hell h, Hell.Human m, int mouseX){
        // Even slots hold pos and odd slots prev, so both the position and the motion come back
        // exactly after the probe.
        Hell.Vec[] saved = new Hell.Vec[m.pts.length * 2];
        for(int i = 0; i < m.pts.length; i++){
            saved[i * 2] = m.pts[i].pos.dup();
            saved[i * 2 + 1] = m.pts[i].prev.dup();
        }
        int walkState = m.walk_state;
        float scale = m.scale;
        h.mouseX = mouseX;
        h.loop();
        // A changed walk_state is taken as the sign that the human stood on the ground this frame.
        float x = m.walk_state != walkState ? mean(m, true) : Float.NaN;
        for(int i = 0; i < m.pts.length; i++){
            m.pts[i].pos.assign(saved[i * 2]);
            m.pts[i].prev.assign(saved[i * 2 + 1]);
        }
        // loop() may change these too, so they are put back along with the points.
        m.walk_state = walkState;
        m.scale = scale;
        return x;
    }

    @Test
    void startsAndDrawsAFrame(){
        Hell h = game(201, 101);
        h.loop();
        // The test expects pixels 201 and 101 to give a pointer at 50 and 25.
        assertEquals(100, h.ground.right_edge());
        for(float x = 0; x <= 100; x += 0.25f){
            float y = h.ground.height(x);
            assertTrue(y >= 75 && y <= 95, "surface at " + x + ": " + y);
        }
        assertEquals(50, h.mouse_pos.x);
        assertEquals(25, h.mouse_pos.y);

        // With no humans on it, the rope swings in from where it started and hangs from the pointer.
        h.humans = new Hell.Human[0];
        for(int f = 0; f < 100; f++) h.loop();
        assertTrue(h.line.pts[0].pos.distance(h.mouse_pos) < 1);
        assertTrue(h.line.pts[19].pos.y > h.mouse_pos.y);
    }

    @Test
    void humansAppearAndWalkTowardsThePointer(){
        Hell h = game(200, 0);
        // Up to 10000 frames are allowed for the random spawn to place anyone.
        for(int f = 0; f < 10000 && Arrays.stream(h.humans).allMatch(m -> m == null); f++) h.loop();
        Hell.Human[] spawned = Arrays.stream(h.humans).filter(m -> m != null).toArray(Hell.Human[]::new);
        assertEquals(1, spawned.length, "one human a frame at most");
        // Spawns are expected at least 2 units inside either edge of the 100-wide ground.
        assertTrue(spawned[0].pts[0].pos.x >= 2 && spawned[0].pts[0].pos.x <= 98);

        // Once a human stands, the same frame pushes it left with the pointer on the left and
        // right with the pointer on the right. The rope hangs high above, out of its reach.
        Hell.Human m = human(h, 50, 60);
        h.humans = new Hell.Human[]{m};
        // Each pass runs one real frame with the pointer in the middle, then probes both sides and
        // undoes each probe.
        for(int f = 0; f < 1000; f++){
            h.mouseX = 200;
            h.loop();
            float left = stepWithPointerAt(h, m, 0), right = stepWithPointerAt(h, m, 399);
            if(!Float.isNaN(left) && !Float.isNaN(right)){
                assertTrue(left < right, left + " vs " + right);
                return;
            }
        }
        fail("the human never stood on the ground");
    }

    @Test
    void handsGripTheRopeAndLiftingCarriesTheHumanUp(){
        Hell h = game(200, 80);
        h.humans = new Hell.Human[0];
        // An empty humans array takes no spawn, so these 100 frames only let the rope settle under
        // the pointer.
        for(int f = 0; f < 100; f++) h.loop();

        // a grown human's hand 7 one and a half to the right of rope point 8, over 2 from its
        // neighbours
        Hell.Human m = human(h, 0, 0);
        // A scale of 1 makes this a grown human.
        m.scale = 1;
        Hell.Vec point = h.line.pts[8].pos;
        m.trans(h.new Vec(point.x + 1.5f - m.pts[7].pos.x, point.y - m.pts[7].pos.y));
        m.collide(h.line);
        assertEquals(5, m.hold);
        // The grip puts the hand on the rope point itself, not just near it.
        assertTrue(m.pts[7].pos.distance(point) < 1e-4f);

        h.humans = new Hell.Human[]{m};
        h.loop();
        float y = mean(m, false);
        // The pointer rises 2 pixels a frame, from 80 to 22, over 30 frames, and the hold must
        // last through all of them.
        for(h.mouseY = 80; h.mouseY > 20; h.mouseY -= 2){
            h.loop();
            assertEquals(5, m.hold, "lost the rope");
        }
        for(int f = 0; f < 50; f++) h.loop();
        // Smaller y is higher up.
        assertTrue(mean(m, false) < y - 5, "rose from " + y + " to " + mean(m, false));
    }

    @Test
    void aHeldHumanPassesItsHoldToTheHandAtItsFoot(){
        Hell h = game(200, 0);
        Hell.Human held = human(h, 50, 40), other = human(h, 0, 0);
        held.hold = 5;
        // the other's hand 7 on the held one's foot 10, its body off to the right
        other.trans(h.new Vec().sub(held.pts[10].pos, other.pts[7].pos));
        other.collide(held);
        assertEquals(5, other.hold);

        // and the other way round: the held one's foot 9 on the other's hand 8
        other = human(h, 0, 0);
        other.trans(h.new Vec().sub(held.pts[9].pos, other.pts[8].pos));
        // The hold passes whichever of the two collide() is called on.
        held.collide(other);
        assertEquals(5, other.hold);
    }

    @Test
    void humansAboveTheTopGoToHeavenAndChain(){
        Hell h = game(200, 200);
        Hell.Human first = human(h, 30, -20), second = human(h, 70, -20);
        h.humans = new Hell.Human[]{first};
        h.loop();
        // The human that went up is replaced by a new one in the same slot.
        assertNotSame(first, h.humans[0]);
        assertEquals(1, h.gone_to_heaven);
        assertEquals(1, h.chain);

        // The second arrives 11 frames after the first, inside the window that keeps the chain
        // going.
        for(int f = 0; f < 10; f++) h.loop();
        h.humans = new Hell.Human[]{second};
        h.loop();
        assertEquals(2, h.gone_to_heaven);
        assertEquals(2, h.chain);

        // The chain lasts 20 frames after the last arrival. Only when it ends is max_chain set and
        // chain reset to 0.
        for(int f = 0; f < 19; f++) h.loop();
        assertEquals(2, h.chain);
        assertEquals(0, h.max_chain);
        h.loop();
        assertEquals(0, h.chain);
        assertEquals(2, h.max_chain);
    }

    @Test
    void pointsBelowTheGroundArePutBackOnItWithinItsEdges(){
        Hell h = game(200, 0);
        // rope points on their own: beyond either edge, and deep in the ground, where each is put
        // back on the plane of its column and then springs out of it
        Hell.Line rope = h.line;
        // Without links, only the ground acts on each rope point.
        rope.links = new Hell.MassPointLink[0];
        Hell.Plane[] planes = new Hell.Plane[rope.pts.length];
        for(int i = 0; i < rope.pts.length; i++){
            // Point 0 is at -6 and point 1 at 106, beyond the edges. The rest run from 34.2 to
            // 69.9 in steps of 2.1, at depth 120.
            float x = i == 0 ? -6 : i == 1 ? 106 : 30 + i * 2.1f, y = i < 2 ? 50 : 120;
            rope.pts[i].pos.set(x, y);
            rope.pts[i].prev.set(x, y);
            if(i >= 2) planes[i] = h.ground.at(x);
        }
        rope.update();
        assertTrue(rope.pts[0].pos.x >= 0 && rope.pts[1].pos.x <= 100);
        // A positive distance means the point has left its plane on the open side.
        for(int i = 2; i < rope.pts.length; i++) assertTrue(planes[i].distance(rope.pts[i].pos) > 0);

        for(float x : new float[]{-20, 50, 120}){
            Hell.Human m = human(h, x, 110);
            m.update();
            for(Hell.MassPoint p : m.pts){
                // Beyond the edges, the ground is checked at the nearest edge, at 0 or 100.
                assertTrue(p.pos.y < h.ground.height(Math.max(0, Math.min(100, p.pos.x))), x + ": " + p.pos.y);
            }
        }
    }

    @Test
    void humansArePushedApartAndPointsOnOneSpotLeftAlone(){
        Hell h = game(200, 0);
        Hell.Human a = human(h, 50, 40), b = human(h, 0, 0);
        // b's hand 8 half a unit left of a's hand 7 and moving one unit a frame, the bodies
        // meeting nowhere else: they part to 0.5 plus up to 1.25 times that speed
        b.trans(h.new Vec(a.pts[7].pos.x - 0.5f - b.pts[8].pos.x, a.pts[7].pos.y - b.pts[8].pos.y));
        // With pos one unit below prev, the point moves down one unit a frame.
        b.pts[8].prev.y -= 1;
        a.collide(b);
        float dis = a.pts[7].pos.distance(b.pts[8].pos);
        // The bound is 0.5 + 1.25 × 1 = 1.75, with a little slack for float rounding.
        assertTrue(dis > 0.5f && dis <= 1.75f + 1e-4f, "distance " + dis);

        // Two points on one spot give no direction to part along, so both forms of adjust must
        // leave them unchanged.
        Hell.Vec p = h.new Vec(1, 1), q = h.new Vec(1, 1);
        p.adjust(q, 2);
        p.adjust(q, 2, 0.5f, 0.5f);
        assertTrue(p.x == 1 && p.y == 1 && q.x == 1 && q.y == 1);
    }
}
