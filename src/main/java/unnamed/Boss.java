/*
 * Boss follows a chain of paths picked by how much energy it has lost, takes about a quarter of
 * incoming damage and costs the current role its energy on contact. Its settings are fourteen
 * load-data shorts kept in pathData: linked object, scroll mode, level, param, path indices per
 * path id and actors spawned when a path is left.
 */
package unnamed;

import game.CGame;

public final class Boss extends Sprite {
    private byte pathId;
    private void setPathId(byte id) {
        // pathData[6+id] is the path for an id; a negative entry is logged and ignored, and
        // leaving a path spawns the actor at pathData[10+old id].
        if(pathData[id+6]<0){
            ErrorLog.log("invalid pathID , pathIDX = "+id);
            return;
        }
        if(pathId!=id){
            if(pathData[pathId+10]>0){
                Actor.spawn(this,pathData[pathId+10],false);
                CGame.addEffect(new int[]{1,0,8,0});
            }
            pathId=id;
            pathIndex=pathData[pathId+6];
            step=0;
            segment=0;
            pointIndex=0;
        }

    }

    @Override
    public final void onSpawn() {
        if(pathData[2]>=0)
            CGame.gameObjects[pathData[2]].onSpawn();
        setFlag(4096);
    }

    @Override
    public final void adjustEnergy(int delta) {
        // Damage and healing are both ignored while the role has flag 64.
        if(!CGame.currentRole.hasFlag(64)){
            // damage taken is reduced to a quarter
            if(delta<0){
                // delta>>2 rounds toward negative infinity, so -10 gives -3 and -1 still gives -1;
                // unlike Sprite, only a negative result finishes the boss and scoreTarget is not
                // raised.
                energy[0]+=delta>>2;
                if(energy[0]<0){
                    energy[0]=0;
                    setState((byte) 1);
                }
            }else{
                energy[0]+=delta;
                if(energy[0]>energy[1]){
                    energy[0]=energy[1];
                }
            }
        }
    }
    @Override
    public final void load(short[] upgradeData) {
        super.load(upgradeData);
        pathData=new short[14];
        System.arraycopy(upgradeData,15, pathData,0,14);
        level=pathData[4];
        param=pathData[5];
        speed=GameData.chunks[setId].getSpeed(0);
        maxSpeed=GameData.chunks[setId].getMaxSpeed(0);
        pathIndex=pathData[6];
        setFlag(1024);
    }
    @Override
    public final boolean tick() {
        boolean active = true;
        if(pathData[3]==0){
            y+=CGame.scrollSpeed;
        }
        applyAction();
        if(super.tick()){
            updateBounds();
            return true;
        }
        if(hasFlag(1024)){
            // Path 0 hands over to path 1 once walked; later paths use the lost-energy rule, e.g.
            // maximum 100 and current 40 give 60*3/100+1 = 2, so ids stay within 1..3 while energy
            // is above zero.
            if(pathId<=0){
                if(stepPath(true))
                    setPathId((byte)1);
            }else{
                // later paths are chosen by how much energy has been lost
                if(stepPath(true)&&energy[0]>0)
                    setPathId((byte) ((energy[1]-energy[0])*3/ energy[1]+1));
            }
        }
        updateBounds();
        if(CGame.currentRole.state!=1){
            // Contact needs a box of nonzero width and move flag 1, and costs the role its full
            // maximum energy.
            if(bounds[0]-bounds[2]!=0){
                if(hasMoveFlag(1)){
                    if(overlaps(CGame.currentRole)){
                        CGame.currentRole.adjustEnergy(-CGame.currentRole.energy[1]);
                    }
                }
            }
        }
        return active;
    }

    @Override
    public final void onStateChange() {
        setAnimId(AnimTable.stateAnims[state][0]);
    }

    @Override
    public final void onFinish() {
        CGame.currentRole.grantInvulnerability((short) 200);
        idleTime=0;
        // This is the same finishing rule as Sprite.onFinish. It also adds energy[11] to both
        // the kill rewards (CGame.extraScore) and the role's counter, and gives the role
        // experience of four times the level (level 3 gives 12).
        if (timer>0&&isReady()){
            CGame.extraScore+=energy[11];
            CGame.currentRole.coins+=energy[11];
            CGame.currentRole.addExperience(level<<2);
            CGame.clearHalfEntities();
            updateFlags();
        }
    }



}
