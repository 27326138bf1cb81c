package beldetia.marvin.alignment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GeneratorsTest {

    private static List<int[]> permutations(int n) {
        List<int[]> all = new ArrayList<>();
        PermutationGenerator g = new PermutationGenerator(n);
        while (g.hasNext()) {
            all.add(g.next().clone());
        }
        return all;
    }

    @Test
    void permutationsInLexicographicOrder() {
        int[][] expected = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        assertArrayEquals(expected, permutations(3).toArray(new int[0][]));
    }

    @Test
    void combinationsThreeChooseTwo() {
        List<int[]> all = new ArrayList<>();
        CombinationGenerator g = new CombinationGenerator(3, 2);
        while (g.hasNext()) {
            all.add(g.next().clone());
        }
        assertEquals(3, g.getTotalInt());
        assertArrayEquals(new int[][] {{0, 1}, {0, 2}, {1, 2}}, all.toArray(new int[0][]));
    }
}
