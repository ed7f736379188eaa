// A link back in the browser's history: var bl = new backlink(); bl.text = "Back"; bl.write();
function backlink() {
    this.text = "Back";
    this.write = function () {
        document.write('<a href="javascript:history.back()">' + this.text + '</a>');
    };
}
