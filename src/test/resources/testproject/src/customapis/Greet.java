package customapis;

import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;

@TestApi(title = "Greet", summary = "Returns a greeting for the name.")
public class Greet {

    @TestApiParameter(seq = 1, title = "Name")
    public String name;

    @TestApiExecutor
    public String execute() {
        return "Hello " + name;
    }
}
