// sortTable(tbodyId, column, reverse): sorts the rows of a table body by the text of a column;
// a second click on the same column reverses the order.
var lastSort = { id: null, column: -1, reverse: false };

function sortTable(id, column, reverse) {
    var tbody = document.getElementById(id);
    if (lastSort.id == id && lastSort.column == column)
        reverse = !lastSort.reverse;
    lastSort = { id: id, column: column, reverse: reverse };
    var rows = [];
    for (var i = 0; i < tbody.rows.length; i++)
        rows.push(tbody.rows[i]);
    rows.sort(function (a, b) {
        var x = a.cells[column].textContent, y = b.cells[column].textContent;
        var r = x < y ? -1 : (x > y ? 1 : 0);
        return reverse ? -r : r;
    });
    for (var j = 0; j < rows.length; j++)
        tbody.appendChild(rows[j]);
    return false;
}
