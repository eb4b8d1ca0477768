/*
 * Provides two visitors that are fed the nodes of a PathInfo tree one at a time, each with its
 * level. One sums payload bytes per distinct link delay; the other gathers counts and totals and
 * prints averaged path statistics. Both are inner classes, so a Visitors instance is needed to
 * create them.
 */
package utep.plmr;

import java.util.Hashtable;

import utep.plmr.server.PathInfo;

public class Visitors{

    public class DelayHistoVisitor implements PIVisitor{
        public Hashtable ht = new Hashtable();
        public double max = 0;

        public void visitPI(PathInfo p, int level){
            // Negative delays are skipped; two nodes with delay 5 and payloads 100 and 50 leave ht
            // mapping 5.0 to 150.0, with max at 5.
            if(p.delay2parent >= 0){ //skip nodes without a link delay
                Double del = new Double(p.delay2parent);
                if(p.delay2parent > max){
                    max = p.delay2parent;
                }
                double total = 0.0;
                if(ht.containsKey(del)){
                    total = ((Double)(ht.get(del))).doubleValue();
                }
                total += p.payload_size;
                ht.put(del, new Double(total));
            }
        }
    } //DelayHistoVisitor

    public class StatsBuilderVisitor implements PIVisitor{
        public long avg_b_link = 0;
        public int link_num = 0;
        public int msec_num = 0;
        public float avg_fan_in = 0;
        public int int_nodes_num = 0;
        public float avg_path_len = 0;
        public int path_num = 0;

        /**
         * Every node counts as one link; nodes with children add to fan-in, and leaves add their
         * level as one path length. A root with two leaves passed at level 1 yields fan-in 2.0 and
         * path length 1.0.
         */
        public void visitPI(PathInfo p, int level){
            avg_b_link += p.payload_size;
            link_num++;
            msec_num += p.delay2parent;
            if(p.children.length > 0){ //inner node
                avg_fan_in += p.children.length;
                int_nodes_num++;
            }else{
                avg_path_len += level;
                path_num++;
            }
        }

        public String toString(){
            return new String(
                 new StringBuffer("Avg. bytes/link:\t").append((float)avg_b_link/link_num).append("\n")
                .append("Avg. bytes/msec:\t").append((msec_num > 0 ? (new Float(avg_b_link/(float)msec_num)).toString() : "n/a")).append("\n")
                .append("Avg. link delay:\t").append(msec_num/(float)link_num).append("\n")
                .append("Avg. fan-in:\t\t").append(avg_fan_in/(float)int_nodes_num).append("\n")
                .append("Avg. path length:\t").append(avg_path_len/(float)path_num).append("\n")
                .toString()
            );
        }
    } //StatsbuilderVisitor

} //Visitors
