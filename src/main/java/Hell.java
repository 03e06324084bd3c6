/**
 * Runs a small physics toy in which ragdoll figures, built from mass points joined by distance
 * links, drop onto random terrain, walk toward the mouse while grounded, and can be lifted by a
 * chain whose first point follows the mouse. Every body uses position-based integration: each
 * point keeps pos and prev, velocity is their difference, and any direct nudge to pos becomes
 * velocity on the next step. Each loop() frame updates and draws live figures, resolves
 * figure-figure and figure-chain contacts, removes figures whose head rises above the view,
 * updates the streak counters, may spawn a figure, then moves and draws the chain and the ground.
 * Human and Line read the shared ground and mouse_pos, so setup() must run before the first
 * loop().
 */
public class Hell extends BApplet {


    /**
     * Fixed pool of 50 slots, where null marks a free slot; removal clears a slot and spawning
     * fills the first free one.
     */
    Human humans[];
    Vec gravity;
    Ground ground;
    Line line;
    float camerax; float cameray;
    float cameravx; float cameravy;
    float SCALE;
    /**
     * Total number of figures removed through the top of the view.
     */
    int gone_to_heaven;
    Vec mouse_pos;
    /**
     * Removals in the current streak; each removal restarts chain_time at 20 frames, and when it
     * runs out the streak is compared with max_chain and cleared.
     */
    int chain;
    int max_chain;
    int chain_time;


    /**
     * Creates the terrain, the empty figure pool and the chain, so figures only appear later
     * through random spawning in loop().
     */
    void setup(){
        size(400, 400);
        framerate(50);
        textFont(loadFont("mika-PB.vlw"), 40);
        gravity = new Vec(0, 0.01f);
        ground = new Ground();
        humans = new Human[50];
        line = new Line();
        mouse_pos = new Vec(mouseX, mouseY);
    }

    void loop(){


        background(0xffffff);

        // A scale of 4 maps the 400-pixel window onto 100 world units, which matches the ground's
        // 0..100 columns.
        SCALE = 4;
        push();
        camerax = 40;
        cameray = 20;

        if(camerax < 40) camerax = 40;
        if(camerax > ground.right_edge() - 40) camerax = ground.right_edge() - 40;

        scale(SCALE, SCALE, 1);
        // Mouse pixels are divided by the same factor 4, so mouse_pos is in world units; mouseX
        // 200 gives x 50.
        mouse_pos = new Vec(mouseX / 4, mouseY / 4);


        for(int i = 0; i < humans.length; i++){
            if(humans[i] != null){
                humans[i].update();
                humans[i].draw();

                // Starting j at i + 1 visits each pair once, and collide() applies the response to
                // both figures.
                for(int j = i + 1; j < humans.length; j++){
                    if(humans[j] != null) humans[i].collide(humans[j]);
                }

                // Hands that touch the chain get pulled onto it and set hold, which the update on
                // the next frame reads.
                humans[i].collide(line);

                // head has left the top of the screen
                if(humans[i].pts[0].pos.y < -2){
                    humans[i] = null;
                    gone_to_heaven++;
                    chain++;
                    chain_time = 20;
                }
            }
        }

        // A removal sets 20 and this line takes it to 19 in the same frame, so the streak ends 20
        // frames after the last removal; removals closer together than that add to one chain.
        chain_time--;
        if(chain_time < 0){
            chain_time = 0;
            if(chain > max_chain) max_chain = chain;
            chain = 0;
        }

        // About 0.015 chance per frame, nothing if all 50 slots are full; x in 2..98 keeps the new
        // figure inside the ground's column range.
        if(random(1) < 0.015f){
            for(int i = 0; i < humans.length; i++){
                if(humans[i] == null){
                    humans[i] = new Human();
                    humans[i].trans(new Vec(random(2, 98), random(50, 80)));
                    break;
                }
            }
        }

        // The chain's head is moved to the mouse before its update each frame, so the other points
        // trail behind it; the first link pass inside update can still shift it slightly.
        line.pts[0].pos.x = mouse_pos.x;
        line.pts[0].pos.y = mouse_pos.y;
        line.update();
        line.draw();


        ground.draw();


        // Restoring the transform before the text keeps the labels in pixel units and not scaled
        // by 4.
        pop();

        text("gone to heaven : " + gone_to_heaven, 4, 30);
        text("max chain : " + max_chain, 4, 60);
        text("chain : " + chain, 4, 90);

        fill(255, 0, 0);
        text("HEAVEN", 220, 20);

        fill(0, 0, 0);
        stroke(0, 0, 0);
        // noFill comes after the fill calls so the border is drawn as an outline only.
        noFill();
        rect(0, 0, width - 1, height - 1);


    }

    /**
     * Zeroes the camera values and the score counters; loop() assigns SCALE and the camera again
     * every frame, so the counters starting at zero is what matters here.
     */
    private final void reset(){

        camerax = 0;
        cameray = 0;
        cameravx = 0;
        cameravy = 0;
        SCALE = 32;

        gone_to_heaven = 0;
        chain = 0;
        max_chain = 0;
        chain_time = 0;

    }

    public Hell(){
        reset();
    }




    /**
     * Mutable 2D vector whose arithmetic methods overwrite this and return it for chaining; the
     * two-operand forms store the result of a and b in this.
     */
    class Vec {
        float x, y;
        Vec(float x, float y){
            this.x = x; this.y = y;
        }

        Vec set(float x, float y){
            this.x = x; this.y = y;
            return this;
        }

        float length(){ return sqrt(x * x + y * y); }

        float distance(Vec a){
            float dx = x - a.x;
            float dy = y - a.y;
            return sqrt(dx * dx + dy * dy);
        }

        /**
         * Divides by the length, so callers need a nonzero vector; a zero vector would give NaN
         * components.
         */
        void normalize(){
            float l = length();
            x /= l; y /= l;
        }

        Vec add(Vec a, Vec b){ x = a.x + b.x; y = a.y + b.y; return this; }
        Vec add(Vec a){ x += a.x; y += a.y; return this; }

        Vec sub(Vec a, Vec b){ x = a.x - b.x; y = a.y - b.y; return this; }
        Vec sub(Vec a){ x -= a.x; y -= a.y; return this; }

        Vec mul(Vec a, float m){ x = a.x * m; y = a.y * m; return this; }
        Vec mul(float m){ x *= m; y *= m; return this; }

        Vec div(Vec a, float m){ x = a.x / m; y = a.y / m; return this; }
        Vec div(float m){ x /= m; y /= m; return this; }

        Vec() {x = 0; y = 0;}
        Vec dup(){ return new Vec(x, y); }
        Vec assign(Vec a){ x = a.x; y = a.y; return this; }

        /**
         * Moves this and a equally along the line between them until they are r apart; for this
         * (0,0), a (4,0), r 2, we get e = -2 and v = (-1,0), giving this (1,0) and a (3,0). With r
         * 0 both meet at the midpoint, which is how grabbing joins points; coincident points
         * return early because there is no direction.
         */
        void adjust(Vec a, float r){
            Vec v = new Vec().sub(a, this);
            float l = v.length();
            float e = r - l;
            if(l == 0) return;
            v.div(l);
            v.mul(e * 0.5f);
            this.sub(v);
            a.add(v);
        }

        /**
         * Same constraint, but this moves by e*f and a by e*f2; the link passes the other point's
         * share of total weight as each factor, so the heavier point moves less, and equal weights
         * reduce to the 0.5 split.
         */
        void adjust(Vec a, float r, float f, float f2){
            Vec v = new Vec().sub(a, this);
            float l = v.length();
            float e = r - l;
            if(l == 0) return;
            v.div(l);
            Vec v2 = v.dup();
            v2.mul(e * f2);
            v.mul(e * f);
            this.sub(v);
            a.add(v2);
        }

        /**
         * Linear blend: r 0 gives s, r 1 gives e.
         */
        void interp(Vec s, Vec e, float r){ x = s.x * (1 - r) + e.x * r; y = s.y * (1 - r) + e.y * r; }
        void interp(Vec e, float r){ x = x * (1 - r) + e.x * r; y = y * (1 - r) + e.y * r; }
    }

    /**
     * The no-argument constructor leaves pos, prev and vel null; the others allocate them with
     * weight 1.
     */
    class MassPoint {
        Vec pos, prev, vel;
        float weight;

        MassPoint(){}
        MassPoint(Vec a){
            pos = new Vec(); prev = new Vec(); vel = new Vec();
            this.pos.assign(a);
            prev.assign(a);
            vel.set(0, 0);
            weight = 1;
        }

        /**
         * Setting prev to pos - vel makes the first update move the point by vel, times the
         * damping factor.
         */
        MassPoint(Vec a, Vec vel){
            pos = new Vec(); prev = new Vec(); this.vel = new Vec();
            this.pos.assign(a);
            prev.sub(pos, vel);
            this.vel.sub(pos, prev);
            weight = 1;
        }

        /**
         * Shifting pos and prev together moves the point without changing its implied velocity, so
         * spawned figures keep still.
         */
        void trans(Vec a){ pos.add(a); prev.add(a); }



        /**
         * prev is saved before damping, so vf scales only the step taken; 0.99 keeps 99% of the
         * last displacement each frame.
         */
        void update(float vf){
            vel.sub(pos, prev);
            prev.assign(pos);
            vel.mul(vf);
            pos.add(vel);
        }

        void update(){
            vel.sub(pos, prev);
            prev.assign(pos);
            vel.mul(0.99f);
            pos.add(vel);
        }

        void adjust(MassPoint a, float r){
            pos.adjust(a.pos, r);
        }

        void adjust(MassPoint a, float r, float f, float f2){
            pos.adjust(a.pos, r, f, f2);
        }
    }

    /**
     * The rest length is taken from the two points' positions at construction unless one is passed
     * in.
     */
    class MassPointLink {
        MassPoint first, second;
        float distance;

        MassPointLink(){}
        MassPointLink(MassPoint first, MassPoint second){
            this.first = first; this.second = second; distance = first.pos.distance(second.pos);
        }
        MassPointLink(MassPoint first, MassPoint second, float distance){
            this.first = first; this.second = second; this.distance = distance;
        }

        void adjust(){
            float sw = first.weight + second.weight;
            first.adjust(second, distance, second.weight / sw, first.weight / sw);
        }
        /**
         * Scales the rest length by r2; Human passes its growing scale, so new figures start with
         * near-zero link lengths and unfold to full size.
         */
        void adjust(float r2){
            float sw = first.weight + second.weight;
            first.adjust(second, distance * r2, second.weight / sw, first.weight / sw);
        }

    }

    /**
     * Line of points p where normal·p = d; distance() is signed, positive on the side the normal
     * points to, and it is a true length only for a unit normal. The constructors keep the given
     * normal object.
     */
    class Plane {
        Vec normal;
        float d;
        Plane(){ normal = new Vec(0, 0); d = 0; }
        Plane(Vec n, float d){ normal = n; this.d = d; }
        Plane(Vec n, Vec p){ normal = n; this.d = n.x * p.x + n.y * p.y; }

        void set(Vec n, float d){ normal = n; this.d = d; }
        void set(Vec n, Vec p){ normal = n; this.d = n.x * p.x + n.y * p.y; }

        /**
         * d is scaled along with the normal so the line described stays the same.
         */
        void normalize(){
            float l = 1.0f / normal.length();
            normal.mul(l);
            d *= l;
        }

        float distance(Vec a){
            return normal.x * a.x + normal.y * a.y - d;
        }
    }


    /**
     * Chain of 20 points starting 2 units apart down the y axis, with 19 links whose rest length
     * is 2.
     */
    class Line {
        MassPoint pts[];
        MassPointLink links[];
        float scale;

        Line(){
            pts = new MassPoint[20];
            for(int i = 0; i < pts.length; i++){ pts[i] = new MassPoint(new Vec(0, i * 2)); }
            links = new MassPointLink[pts.length - 1];
            for(int i = 0; i < pts.length - 1; i++){
                links[i] = new MassPointLink(pts[i], pts[i + 1]);
            }
            scale = 1.0f;
        }

        void trans(Vec a){
            for(int i = 0; i < pts.length; i++) pts[i].trans(a);
        }
        void addForce(Vec a){
            for(int i = 0; i < pts.length; i++) pts[i].pos.add(a);
        }

        void draw(){
            stroke(100, 40, 40);
            fill(0, 0, 0);
            strokeWeight(1);
            beginShape(33);
            for(int i = 0; i < pts.length; i++){
                vertex(pts[i].pos.x, pts[i].pos.y);
            }
            endShape();
            strokeWeight(1);
        }

        /**
         * One constraint pass, then ground contact, then gravity and integration, then three more
         * passes; each pass brings links nearer their rest length, so repeating them makes the
         * chain stretch less.
         */
        void update(){
            adjust();
            for(int i = 0; i < pts.length; i++){
                // Clamping x into 0..right_edge keeps ground.at() indexing inside the planes
                // array.
                if(pts[i].pos.x < 0) pts[i].pos.x = 0;
                if(pts[i].pos.x > ground.right_edge()) pts[i].pos.x = ground.right_edge();
                Plane p = ground.at(pts[i].pos.x);
                float dis = p.distance(pts[i].pos);
                // push the point back out of the ground along the surface normal
                if(dis < 0){
                    pts[i].pos.x += p.normal.x * (-dis);
                    pts[i].pos.y += p.normal.y * (-dis);
                    pts[i].prev.x = pts[i].pos.x;
                }
            }

            for(int i = 0; i < pts.length; i++){
                // Gravity is added to pos directly, so integration turns it into a downward
                // velocity.
                pts[i].pos.y += 0.02f;
                pts[i].update(0.99f);
            }
            adjust();
            adjust();
            adjust();
        }

        void adjust(){
            for(int i = 0; i < links.length; i++){
                links[i].adjust(scale);
            }
        }
    }



    /**
     * Eleven points in a tree of ten links centred on pts[1], which links to 0, 2, 3 and 4; 3 and
     * 4 branch sideways to 7 and 8, and 2 branches down through 5 and 6 to 9 and 10. hold counts
     * frames of being held, walk_state steps the gait and scale multiplies every rest length.
     */
    class Human {
        MassPoint pts[];
        MassPointLink links[];
        Plane planes[];
        int col;
        float size;
        int walk_state;
        int hold;
        float scale;

        void trans(Vec a){
            for(int i = 0; i < pts.length; i++) pts[i].trans(a);
        }
        void addForce(Vec a){
            for(int i = 0; i < pts.length; i++) pts[i].pos.add(a);
        }

        void draw(){
            stroke(col);
            fill(col);
            strokeWeight(1);
            beginShape(32);
            for(int i = 0; i < links.length; i++){
                vertex(links[i].first.pos.x, links[i].first.pos.y);
                vertex(links[i].second.pos.x, links[i].second.pos.y);
            }
            endShape();
            strokeWeight(1);
            ellipseMode(3);
            ellipse(pts[0].pos.x, pts[0].pos.y, size * 1.5f, size * 1.5f);
            ellipse(pts[7].pos.x, pts[7].pos.y, size * 0.5f, size * 0.5f);
            ellipse(pts[8].pos.x, pts[8].pos.y, size * 0.5f, size * 0.5f);

        }

        /**
         * Order: relax links, clamp points onto the ground and note any contact, apply gait or
         * airborne nudges, straighten the torso, integrate, relax again, then count down hold and
         * grow scale.
         */
        void update(){
            adjust();
            int hit = 0;
            for(int i = 0; i < pts.length; i++){
                if(pts[i].pos.x < 0) pts[i].pos.x = 0;
                if(pts[i].pos.x > ground.right_edge()) pts[i].pos.x = ground.right_edge();
                // height() reads heights[fx + 1], so the clamp above is what keeps this read in
                // range.
                float y = ground.height(pts[i].pos.x);
                // y grows downward, so a ground height smaller than pos.y means the point is below
                // the surface; pts[9] and pts[10] also keep their previous x, which plants them
                // without sliding.
                if(y < pts[i].pos.y){
                    hit = 1;
                    pts[i].pos.y = y;
                    if(i == 9 || i == 10) pts[i].pos.x = pts[i].prev.x;
                }
            }
            // size is 0.6..0.8, so mvsp is 6..8 and a 0.01 nudge moves 0.06..0.08 units.
            float mvsp = 10 * size;


            // on the ground: step towards the mouse, one leg after the other
            if(hit != 0){
                // dir is positive when the head is right of the mouse, so the x subtractions below
                // move points leftward, toward the mouse.
                float dir = (pts[0].pos.x > mouse_pos.x) ? 0.8f : -0.8f;

                // The gait runs on a 240-frame cycle, counted only while grounded: the 5/9 branch
                // steps for 60 frames, pause, the 6/10 branch steps, pause, then the counter
                // resets to 0 and the increment makes it 1.
                if(walk_state < 60){
                    pts[5].pos.y -= 0.01f * mvsp * dir;
                    pts[5].pos.x -= 0.005f * mvsp * dir;
                    pts[9].pos.y -= 0.01f * mvsp * dir;
                    pts[9].pos.x -= 0.005f * mvsp * dir;
                    pts[1].pos.y -= 0.02f * mvsp * dir;
                    pts[2].pos.y += 0.02f * mvsp * dir;
                }
                else if(walk_state < 120){
                }
                else if(walk_state < 180){
                pts[6].pos.y -= 0.01f * mvsp * dir;
                pts[6].pos.x -= 0.005f * mvsp * dir;
                pts[10].pos.y -= 0.01f * mvsp * dir;
                pts[10].pos.x -= 0.005f * mvsp * dir;
                pts[1].pos.y -= 0.02f * mvsp * dir;
                pts[2].pos.y += 0.02f * mvsp * dir;
                }
                else if(walk_state < 240){
                }
                else{
                    walk_state = 0;
                }
                pts[3].pos.x -= 0.001f * mvsp * dir;
                pts[4].pos.x -= 0.001f * mvsp * dir;
                pts[7].pos.x -= 0.001f * mvsp * dir;
                pts[8].pos.x -= 0.001f * mvsp * dir;
                pts[0].pos.x += 0.001f * mvsp * dir;
                pts[1].pos.x += 0.001f * mvsp * dir;
                pts[2].pos.x += 0.001f * mvsp * dir;

                walk_state++;
            }

            // Airborne: every point gets extra downward drift, and the unit vector from pts[5] to
            // pts[6] pulls 5 and 6, and 9 and 10, toward each other.
            if(hit == 0){
                for(int i = 0; i < pts.length; i++){
                    pts[i].pos.y += 0.001f * mvsp;
                }
                float dx = pts[6].pos.x - pts[5].pos.x;
                float dy = pts[6].pos.y - pts[5].pos.y;
                float dis = sqrt(dx * dx + dy * dy);
                float ax = dx / dis; float ay = dy / dis;
                pts[6].pos.y -= ay * 0.001f * mvsp;
                pts[6].pos.x -= ax * 0.001f * mvsp;

                pts[5].pos.y += ay * 0.001f * mvsp;
                pts[5].pos.x += ax * 0.001f * mvsp;

                pts[9].pos.y += ay * 0.001f * mvsp;
                pts[9].pos.x += ax * 0.001f * mvsp;
                pts[10].pos.y -= ay * 0.001f * mvsp;
                pts[10].pos.x -= ax * 0.001f * mvsp;
            }
            else{
                // Grounded: head and torso rise, 9 and 10 are pressed down so the ground snap
                // holds them, and the lower branches are pushed apart along the 5-to-6 direction.
                pts[0].pos.y -= 0.001f * mvsp;
                pts[1].pos.y -= 0.001f * mvsp;
                pts[5].pos.x -= 0.001f * mvsp;
                pts[6].pos.x += 0.001f * mvsp;

                pts[9].pos.y += 0.02f * mvsp;
                pts[10].pos.y += 0.02f * mvsp;

                pts[3].pos.y += 0.001f * mvsp;
                pts[4].pos.y += 0.001f * mvsp;
                pts[3].pos.x -= 0.0001f * mvsp;
                pts[4].pos.x += 0.0001f * mvsp;
                pts[7].pos.y -= 0.001f * mvsp;
                pts[8].pos.y -= 0.001f * mvsp;

                float dx = pts[6].pos.x - pts[5].pos.x;
                float dy = pts[6].pos.y - pts[5].pos.y;
                float dis = sqrt(dx * dx + dy * dy);
                float ax = dx / dis; float ay = dy / dis;
                pts[6].pos.y += ay * 0.001f * mvsp;
                pts[6].pos.x += ax * 0.001f * mvsp;

                pts[5].pos.y -= ay * 0.001f * mvsp;
                pts[5].pos.x -= ax * 0.001f * mvsp;

                pts[9].pos.y -= ay * 0.001f * mvsp;
                pts[9].pos.x -= ax * 0.001f * mvsp;
                pts[10].pos.y += ay * 0.001f * mvsp;
                pts[10].pos.x += ax * 0.001f * mvsp;

            }


            // 2*pts[2] - pts[5] - pts[6] is twice the vector from the midpoint of 5 and 6 to
            // pts[2]; pushing pts[1] along its unit direction keeps the torso upright above the
            // lower branches.
            float dx = (pts[2].pos.x - pts[5].pos.x + pts[2].pos.x - pts[6].pos.x);
            float dy = (pts[2].pos.y - pts[5].pos.y + pts[2].pos.y - pts[6].pos.y);
            float dis = sqrt(dx * dx + dy * dy);
            float ax = dx / dis; float ay = dy / dis;
            pts[1].pos.y += ay * 0.005f * mvsp;
            pts[1].pos.x += ax * 0.005f * mvsp;


            for(int i = 0; i < pts.length; i++){
                // Damping 0.999 is lighter than the chain's 0.99.
                pts[i].update(0.999f);
            }
            adjust();

            // The chain sets hold to 5 on contact, so a figure counts as held for 5 updates after
            // its last touch.
            hold--;
            if(hold < 0) hold = 0;

            // Starting at 0.001 and rising 0.03 per update, scale reaches 1 after 34 updates.
            scale += 0.03f;
            if(scale > 1) scale = 1;

        }


        void adjust(){
            for(int i = 0; i < links.length; i++){
                links[i].adjust(scale);
            }
        }

        /**
         * Tests all 11 x 11 point pairs closer than 1 unit. The default response pushes the pair
         * to the current distance plus a random share of the other point's speed, so a still pair
         * (v 0) stays put. The two hold branches join the points at their midpoint instead: a held
         * h passes its hold to this figure through this pts[7] and h's pts[10], and a held this
         * figure passes it to h through this pts[9] and h's pts[8].
         */
        void collide(Human h){
            for(int i = 0; i < pts.length; i++){
                for(int j = 0; j < h.pts.length; j++){
                    float dis = pts[i].pos.distance(h.pts[j].pos);
                    if(dis < 1){
                        float vx = (h.pts[j].pos.x - h.pts[j].prev.x);
                        float vy = (h.pts[j].pos.y - h.pts[j].prev.y);
                        float v = sqrt(vx * vx + vy * vy);
                        // a held human can grab the foot of another one, passing the hold on
                        if(h.hold != 0 && i == 7 && j == 10){
                                hold = h.hold;
                                pts[i].adjust(h.pts[j], 0);
                        }
                        else if(hold != 0 && j == 8 && i == 9){
                                h.hold = hold;
                                pts[i].adjust(h.pts[j], 0);
                        }
                        else pts[i].adjust(h.pts[j], dis + v * random(1.25f));
                    }
                }
            }
        }

        /**
         * Only pts[7] and pts[8] are checked against every chain point within 2 units; each
         * contact pulls the pair to its midpoint and refreshes hold. After three contacts in all
         * the method returns, so if pts[7] makes three, pts[8] is not checked that frame.
         */
        void collide(Line l){
            int hit = 0;
            for(int i = 7; i <= 8; i++){
                    for(int k = 0; k < l.pts.length; k++){
                        float dis = pts[i].pos.distance(l.pts[k].pos);
                        if(dis < 2){
                            pts[i].adjust(l.pts[k], 0);
                            hit++;
                            hold = 5;
                            if(hit > 2) return;
                        }
                }
            }

        }

        /**
         * Built around the origin and moved into place by trans(); rest lengths come from these
         * positions, and scale 0.001 makes the links first pull the points nearly together.
         */
        Human(){
            pts = new MassPoint[11];

            float sz = random(0.6f, 0.8f); size = sz;
            float w = random(2.0f, 3); float l = random(2.0f, 5);
            // pts[0] is the head; loop() removes a body once this point rises above y = -2.
            pts[0] = new MassPoint(new Vec(0, -sz * 2 * sz));
            pts[1] = new MassPoint(new Vec(0, -sz));
            pts[2] = new MassPoint(new Vec(0, sz * 2));
            pts[3] = new MassPoint(new Vec(-w * sz, 0));
            pts[4] = new MassPoint(new Vec(w * sz, 0));
            pts[5] = new MassPoint(new Vec(-sz, l * sz));
            pts[6] = new MassPoint(new Vec(sz, l * sz));
            pts[7] = new MassPoint(new Vec(-w * 2 * sz, 0));
            pts[8] = new MassPoint(new Vec(w * 2 * sz, 0));
            pts[9] = new MassPoint(new Vec(-sz, l * 2 * sz));
            pts[10] = new MassPoint(new Vec(sz, l * 2 * sz));

            links = new MassPointLink[10];
            links[0] = new MassPointLink(pts[0], pts[1]);

            links[1] = new MassPointLink(pts[1], pts[2]);
            links[2] = new MassPointLink(pts[1], pts[3]);
            links[3] = new MassPointLink(pts[1], pts[4]);

            links[4] = new MassPointLink(pts[2], pts[5]);
            links[5] = new MassPointLink(pts[2], pts[6]);

            links[6] = new MassPointLink(pts[3], pts[7]);
            links[7] = new MassPointLink(pts[4], pts[8]);

            links[8] = new MassPointLink(pts[5], pts[9]);
            links[9] = new MassPointLink(pts[6], pts[10]);
            col = color(random(2), random(0), random(5));
            walk_state = 0;
            hold = 0;
            scale = 0.001f;
        }

    }

    /**
     * heights holds 102 samples at integer x, with larger values lower on screen; planes holds one
     * line per segment between neighbouring samples.
     */
    class Ground {
        float heights[];
        Plane planes[];
        Plane outer_plane = new Plane(new Vec(0, -1), 0);

        /**
         * Linear interpolation between neighbouring samples; x 3.25 gives 0.75*heights[3] +
         * 0.25*heights[4]. x must be in 0..right_edge so fx + 1 stays inside the array.
         */
        float height(float x){
            int fx = (int) x;
            float r = (x - fx);
            return heights[fx] * (1 - r) + heights[fx + 1] * r;
        }

        /**
         * Returns the segment under x; valid for 0 <= x <= right_edge, since planes has 101
         * entries.
         */
        Plane at(float x){
            return planes[(int)x];
        }

        /**
         * Returns 100, so x at the edge still has heights[101] to its right for interpolation.
         */
        int right_edge(){ return heights.length - 2; }

        /**
         * end is clamped to 101, so columns 0..100 are drawn, each as a pair of vertices from the
         * surface down to y 100, the bottom of the 100-unit view.
         */
        void draw(){
            int start = 0;
            int end = heights.length;

            if(start < 0) start = 0;
            if(end > heights.length - 1) end = heights.length - 1;

            fill(0, 0, 0);
            noStroke();
            beginShape(65);
            for(int i = start; i < end; i++){
                vertex(i, heights[i]);
                vertex(i, 100);
            }
            endShape();
        }

        /**
         * Starts from random depths of 80..95, then three smoothing passes: a sample that rises
         * above its left neighbour is pulled 80% back toward it, and each sample becomes the mean
         * of itself and its two neighbours. About 10% of columns then rise by up to 5.
         */
        Ground(){
            heights = new float[102];
            for(int i = 0; i < heights.length; i++){

                heights[i] = random(80, 95);
            }
            // smooth the random heights a few times
            for(int o = 0; o < 3; o++){
                for(int i = 1; i < heights.length - 1; i++){
                    if(heights[i + 1] < heights[i]) heights[i + 1] = heights[i + 1] * 0.1999f + heights[i] * 0.8f;
                    heights[i] = (heights[i + 1] + heights[i] + heights[i - 1]) / 3;
                }
            }
            for(int i = 0; i < heights.length; i++){
                if(random(1) < 0.1f)
                heights[i] -= random(5);
            }

            planes = new Plane[heights.length - 1];
            for(int i = 0; i < planes.length; i++){

                // (slope, -1) is perpendicular to the segment direction (1, slope) and points
                // upward; flat ground gives normal (0,-1) and d = -h, so distance is h - y,
                // negative below the surface.
                float slope = heights[i + 1] - heights[i];
                Vec normal = new Vec(slope, -1);
                normal.normalize();
                planes[i] = new Plane(normal, new Vec(i, heights[i]));
            }
        }

    }
}
