/*
 * Each turn adds twice the turn index to the main box's count, then adds that count plus one
 * element of the three-number array to the static total. There are three turns unless the first
 * argument gives a count, and a non-numeric argument makes parseInt throw.
 */
import java.util.ArrayList;
import java.util.List;

/** A small program to debug: a loop over a method, an object with fields, an array, a list and a second thread. */
public class Example {
    static class Box {
        String label;
        int count;
        Box inner;

        Box(String label, int count) {
            this.label = label;
            this.count = count;
        }

        int size() {
            return label.length();
        }
    }

    static int total = 0;

    static int work(Box box, int turn) {
        int doubled = turn * 2;
        box.count += doubled;
        return box.count;
    }

    public static void main(String[] args) throws Exception {
        int turns = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        String greeting = "hello";
        int[] numbers = {1, 2, 3};
        List<String> names = new ArrayList<>();
        names.add(greeting);
        Box box = new Box("main", 0);
        box.inner = new Box("inner", 7);
        Thread helper = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "helper");
        // As a daemon, the endless sleep loop does not keep the JVM alive once main returns.
        helper.setDaemon(true);
        helper.start();
        for (int i = 0; i < turns; i++) {
            int result = work(box, i);
            // With three turns the results are 0, 2 and 6, plus 1, 2 and 3, so total ends at 14.
            total += result + numbers[i % numbers.length];
            System.out.println("turn " + i + ": " + result);
            Thread.sleep(100);
        }
        System.out.println("done " + total + " " + names);
    }
}
