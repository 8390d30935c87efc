/*
 * Holds the progress fields kept outside Role and turns them into bytes and back. update copies
 * them from the running game, all but mapId, which keeps whatever was set. toBytes writes them and
 * load reads them back in the same order. Role figures are not part of these bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.game.GameCanvas;
import com.game.GameState;

/**
 * The game's progress that lives outside the roles: the scene, the party's make-up (indexes into
 * GameState.roles), the quest, the achievement points and claims, and where the party stood.
 */
public final class SaveData {
   public int mapId;
   public int[] party = new int[0];
   public int questIndex;
   public int points;
   public int[] rewardFlags = new int[13];
   public int[] x = new int[4];
   public int[] y = new int[4];
   public int[] states = new int[4];

   /** Gathers the running game's progress. */
   public final void update() {
      // Each party member is found in GameState.roles by scanning from index 0, so the saved party
      // holds indexes, and every member must be an element of roles. Example: party {roles[0],
      // roles[2]} gives {0, 2}.
      this.party = new int[GameState.party.length];
      for (int i = 0; i < this.party.length; ++i) {
         while (GameState.roles[this.party[i]] != GameState.party[i]) {
            ++this.party[i];
         }
      }
      this.questIndex = GameCanvas.questIndex;
      this.points = GameCanvas.achievementPoints;
      // The claim flags, positions and states are copied into this object's own arrays, so later
      // play does not change the gathered values.
      System.arraycopy(GameCanvas.shop.rewardFlags, 0, this.rewardFlags, 0, this.rewardFlags.length);
      System.arraycopy(GameState.savedX, 0, this.x, 0, this.x.length);
      System.arraycopy(GameState.savedY, 0, this.y, 0, this.y.length);
      System.arraycopy(GameState.savedStates, 0, this.states, 0, this.states.length);
   }

   public final byte[] toBytes() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         out.writeInt(this.mapId);
         out.writeInt(this.questIndex);
         out.writeInt(this.points);
         // The party length goes ahead of the arrays because load needs it to size the party array
         // before reading it; the other arrays have fixed lengths on both sides.
         out.writeInt(this.party.length);
         int[][] lists = new int[][]{this.party, this.rewardFlags, this.x, this.y, this.states};
         for (int l = 0; l < lists.length; ++l) {
            GameCanvas.writeInts(out, lists[l]);
         }
      } catch (IOException e) {
         // A failure is only printed, and whatever bytes were written so far are returned.
         e.printStackTrace();
      }
      return bytes.toByteArray();
   }

   /**
    * The read order must match toBytes exactly. Data cut short makes a read throw IOException, and
    * the fields read before that are already changed.
    */
   public final void load(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      this.mapId = in.readInt();
      this.questIndex = in.readInt();
      this.points = in.readInt();
      this.party = new int[in.readInt()];
      int[][] lists = new int[][]{this.party, this.rewardFlags, this.x, this.y, this.states};
      for (int l = 0; l < lists.length; ++l) {
         GameCanvas.readInts(in, lists[l]);
      }
   }
}
