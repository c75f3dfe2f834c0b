/*
 * A page object titled Home with one element, found by the id greeting.
 */
package pageobjects;

import com.elridor.core.testapi.annotations.Page;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

@Page(title = "Home")
public class HomePage {

    @FindBy(id = "greeting")
    public WebElement greeting;
}
