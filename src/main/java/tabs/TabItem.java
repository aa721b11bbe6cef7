package tabs;

/**
 * One tab of TabbarView: its id, the icons for the selected and unselected look, and its title.
 */
public class TabItem {
    private final int id;
    private final int selectedIconRes;
    private final int unselectedIconRes;
    private final int text;

    public TabItem(int id, int selectedIconRes, int unselectedIconRes, int text) {
        this.id = id;
        this.selectedIconRes = selectedIconRes;
        this.unselectedIconRes = unselectedIconRes;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }

    public int getUnselectedIconRes() {
        return unselectedIconRes;
    }

    public int getText() {
        return text;
    }
}
