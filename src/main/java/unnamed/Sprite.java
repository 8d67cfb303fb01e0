/*
 * Base game object: loads position, flags, animation set and active area from a short array,
 * derives energy from level and param with a cubic formula, follows paths one point per stepPath
 * call and runs frame actions that spawn actors or add effects. Each tick queues it for its group
 * trigger and, in state 1, calls onFinish; energy[0] is the current and energy[1] the maximum
 * energy.
 */
package unnamed;

import game.CGame;

import javax.microedition.lcdui.Graphics;

public class Sprite implements AnimTable {
    public short typeId;
    public short x;
    public short y;
    public short baseX;
    public short baseY;
    public short category;
    public short param;
    public short level = 1;
    /**
     * Set to -1 by every setState and counted up by advanceFrame; isReady needs it above 0.
     */
    public short timer = -1;
    public short count = 0;
    public short pathIndex = -1;
    public short segment = 0;
    public short step = 0;
    /**
     * Next delta pair in the current blob; resets go to 1, so pair 0 is never applied.
     */
    public short pointIndex = 1;
    public short flags;
    public short energy[];
    public short speed;
    public short maxSpeed;
    public short groupId;
    public short idleTime;    public short[] activeArea;
    public short setId;
    public short[] pathData;
    public byte state;
    public byte moveFlags = 0;
    public short layer;
    public short animId;
    public byte[] animState;
    public short[] bounds;
    public short index;
    public byte[] cooldowns;

    // stats are a cubic polynomial of the level, coefficients scaled by 100
    public static short[] computeStats(short domainLevel,short typeId) {
        short[] result=new short[12];
        // Level 1 maps to 0, leaving only the constant term; a negative level or typeId returns
        // all zeros.
        short level = (short)(domainLevel-1);
        if(level<0||typeId<0)
            return result;
        for(int i=0;i<result.length;i++){
            short a=GameDataLoader.statCoefficients[typeId][i][0];
            short b=GameDataLoader.statCoefficients[typeId][i][1];
            short c=GameDataLoader.statCoefficients[typeId][i][2];
            short d=GameDataLoader.statCoefficients[typeId][i][3];
            // Each term is truncated by 100 on its own; level 3 (l = 2) with coefficients 100, 0,
            // 50, 1000 gives 8+0+1+10 = 19.
            result[i]=(short)(a*level*level*level/100+b*level*level/100+c*level/100+d/100);
        }
        // A negative maximum, as from short overflow, becomes 32767.
        if(result[1]<0)
            result[1]=0x7fff;
        return result;
    }

    public final int frameAction() {
        return GameData.chunks[setId].frameFlags(animId, animState[0]);
    }

    public void onSpawn() {
        setFlag(4096);
    }

    public final void setState(byte stat) {
        state = stat;
        // The timer is reset before onStateChange runs, so overrides see a fresh timer.
        timer = -1;
        onStateChange();
    }

    public void adjustEnergy(int delta) {
        if (delta < 0) {
            energy[0] += delta;
            // Reaching exactly zero already finishes the sprite, and each death raises
            // CGame.scoreTarget, the kills the results count.
            if (energy[0] <= 0) {
                energy[0] = 0;
                setState((byte) 1);
                CGame.scoreTarget++;
            }
        } else {
            energy[0] += delta;
            if (energy[0] > energy[1]) {
                energy[0] = energy[1];
                return;
            }
        }
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        // Drawn only while flag 16 is set; updateFlags clears it.
        if(hasFlag(16)){
            GameData.chunks[setId].drawFrame(g,animId,animState[0],cameraX,cameraY,false);
        }
    }
    public final void setPosition( short nx, short ny) {
        x=nx;
        y=ny;
    }
    public void load(short[] upgradeData) {
        typeId=upgradeData[0];
        layer=upgradeData[1];
        setId=upgradeData[6];
        category=GameData.entityTypes[typeId];
        animId=upgradeData[7];
        groupId=upgradeData[5];
        flags=upgradeData[2];
        moveFlags=GameData.tileFlags[typeId];
        baseX=x=upgradeData[8];
        baseY=y=upgradeData[9];
        idleTime=upgradeData[4];
        activeArea=new short[4];
        activeArea[0]= upgradeData[10];
        activeArea[1]= upgradeData[11];
        activeArea[2]= upgradeData[12];
        activeArea[3]= upgradeData[13];
        // animState and bounds exist only when setId is above 0, and the animation and bounds
        // methods need them.
        if(setId>0){
            animState= new byte[]{
                0,0
            };
            bounds=new short[4];
            updateBounds();
        }
    }

    public boolean tick() {
        // Returns true only in state 1, after onFinish; tryTrigger runs on every tick.
        boolean result = true;
        tryTrigger();
        switch (state){
            case 1:
                onFinish();
                break;
            default:
                result=false;
        }
        return result;
    }
    public final boolean hasFlag(int flag){
        return (flags&flag)!=0;
    }
    public final boolean overlaps(Sprite other){
        // Edges are inclusive, so boxes that only touch count as overlapping.
        return bounds[0]<=other.bounds[2]&&other.bounds[0]<=bounds[2]&&bounds[1]<=other.bounds[3]&&other.bounds[1]<=bounds[3];
    }
    // advances one point along the path; true once the whole path has been walked
    public final boolean stepPath(boolean updateAnim) {
        if(pathIndex>=0){
            short[][] segmentDef= LevelData.hitboxes[pathIndex];
            // Segments hold blob index, repeat count and animation id; a 6-byte blob gives pairs 1
            // and 2, so two moves per repeat.
            while(segment< segmentDef.length){
                while (step< segmentDef[segment][1]){
                    if(updateAnim){
                        setAnimId(segmentDef[segment][2]);
                    }
                    byte[] deltas= LevelData.blobs[segmentDef[segment][0]];
                    if(pointIndex< deltas.length>>1){
                        x= (short) (x+deltas[pointIndex<<1]);
                        y= (short) (y+deltas[(pointIndex<<1)+1]);
                        pointIndex++;
                        // One move per call; segment, step and pointIndex keep the place for the
                        // next call.
                        return false;
                    }else{
                        step++;
                        pointIndex=1;
                    }
                }
                step=0;
                segment++;
            }
            // step and pointIndex were already reset, so the next call restarts the path.
            segment=0;
            return true;
        }
        return false;
    }

    public void onStateChange() {

    }

    public final void setFlag(int flag){
        flags|=flag;
    }
    public final void init(short[] upgradeData) {
        // load must come first, since resetStats reads level and param that subclasses set there.
        load(upgradeData);
        resetStats();
    }
    public final boolean tryTrigger() {
        // Only a grouped sprite without flag 2048 is queued, and only while nothing is pending.
        if(groupId>=0&&!hasFlag(2048)&&GameState.pending==null){
            GameState.enqueue(this);
        }
        return false;
    }
    public final boolean hasMoveFlag(int flag){
        return (moveFlags&flag)!=0;
    }

    public void onFinish() {
        idleTime=0;
        if (timer>0&&isReady()){
            updateFlags();
        }
    }
    public final boolean isReady() {
        return timer>0&&animState[0]==0&&animState[1]==0;
    }
    public final void clearFlag(int flag){
        flags&=~flag;
    }

    public final void setAnimId(short id) {
        // Only a changed id restarts the animation, so stepPath can set the same id each step.
        if(animId!=id){
            animId=id;
            animState[1]=0;
            animState[0]=0;
        }
    }

    public void resetStats() {
        energy = computeStats(level,param);
        energy[0]=energy[1];
    }
    public final boolean canAct() {
        return animState[1]==0&& GameData.chunks[setId].hasFrameAction(animId,animState[0]);
    }

    public final void advanceFrame() {
        // Saturates rather than wrapping negative, which would make isReady false.
        if(timer<Short.MAX_VALUE){
            timer++;
        }
        if(!hasFlag(512)){
            GameData.chunks[setId].advanceAnim(animId,this.animState);
        }
    }
    public final void updateBounds() {
        // The frame-relative box of type 1 is shifted to the sprite's position.
        GameData.chunks[setId].getBox((byte) 1,animId,animState[0],bounds);
        bounds[0]+=x;
        bounds[1]+=y;
        bounds[2]+=x;
        bounds[3]+=y;
    }

    public final void applyAction() {
        if(canAct()){
            int action=frameAction();
            // Above 10 means spawn first and then run action minus 10, so 12 spawns and adds the
            // effect of case 2.
            if(action>10){
                Actor.spawn(this, (short) (GameData.chunks[setId].frameParam(animId,animState[0])&0xff),false);
                action-=10;
            }
            switch (action){
                case 0:
                case 1:
                    Actor.spawn(this,(short)(GameData.chunks[setId].frameParam(animId,animState[0])&0xff),false);
                    break;
                case 2:
                    CGame.addEffect(new int[]{1,0,8,0});
                    break;
                case 3:
                    CGame.addEffect(new int[]{2,2,-1});
                    break;
                case 4:
                    CGame.addEffect(new int[]{1,0,8,0});
                    CGame.addEffect(new int[]{2,2,-1});
                    break;
                case 5:
                    CGame.roleUpdateMode=!CGame.roleUpdateMode;
                    break;
                case 9:
                    // The actor id comes from energy[3].
                    Actor.spawn(this, energy[3], true);
                    break;
                default:
                    System.out.println("\ufffd\ufffd\u05e2:\u03b4\ufffd\ufffd\ufffd\ufffd\u0139\u063c\ufffd\u05a1\ufffd\ufffd\u0427");
            }
        }
    }
    public final void updateFlags() {
        clearFlag(16);
        // A grouped sprite's first call only sets flag 64; a later call, or an ungrouped sprite,
        // clears 64 and 8 and sets 128.
        if(groupId>=0&!hasFlag(64)){
            setFlag(64);
        }else{
            clearFlag(64);
            clearFlag(8);
            setFlag(128);
        }
    }
}
