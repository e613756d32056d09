/*
 * Stand-in for the premium-SMS billing service, which cannot be had here. It always answers
 * unpaid: never ready, never active, and send sends nothing.
 */
public abstract class Request {
    public boolean isReady() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public void send(String number, String text) {
    }

    public void run() {
    }
}
